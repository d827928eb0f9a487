package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.ILevel;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Dimension in the dimension configuration.
 */
@JsonIgnoreProperties({ "lastModified", "createdTimestamp", "updatedTimestamp",
    "key", "objectType", "messages", "taxonomyPackageOwners", "cpsDimensionTypeId", "cpsDimensionId", "cpsDimensionCode" })
public class Dimension extends NameItem
    implements ILevel, Archivable
{
  // Dimension type stored by integer code; the code values below are what valueOfCode maps back
  // from.
  public enum DimensionType implements EnumWithCode<DimensionType, Integer>
  {
    CUSTOM(0),     
    ORG(1),
    ENTITY(2),
    TIME(3),
    SCENARIO(4),
    MEASURE(5),
    ACCOUNT(6);

    private final int code;

    DimensionType(int code)
    {
      this.code = code;
    }

    @Override
    public Integer getCode()
    {
      return code;
    }

    /**
     * An unknown or null code falls back to CUSTOM rather than failing.
     */
    public static DimensionType valueOfCode(Integer code)
    {
      return Utils.valueOfCode(code, values(), CUSTOM);
    }
  }

  private DimensionType type;
  private int categoryKey;

  private Set<String> taxPackOwners;

  public Dimension()
  {
    super(ObjectType.Dimension);
  }

  public Dimension(String name, DimensionType type, int categoryKey)
  {
    super(name);
    this.type = type;
    this.categoryKey = categoryKey;
  }

  public void setType(DimensionType type)
  {
    this.type = type;
  }

  public DimensionType getType()
  {
    return type;
  }

  // Throws NullPointerException when no type has been set, as the no-argument constructor leaves
  // it null.
  @JsonIgnore
  public int getTypeCode()
  {
    return type.getCode();
  }

  public void setCategoryKey(int catKey)
  {
    this.categoryKey = catKey;
  }

  public int getCategoryKey()
  {
    return this.categoryKey;
  }

  // Creates the owner set lazily, so callers always get a non-null, modifiable set that later adds
  // write into.
  public Set<String> getTaxonomyPackageOwners()
  {
    if (taxPackOwners == null)
    {
      taxPackOwners = new HashSet<String>();
    }
    return taxPackOwners;
  }

  public void setTaxonomyPackageOwners(Set<String> taxPackOwners)
  {
    this.taxPackOwners = taxPackOwners;
  }

  public void addTaxonomyPackageOwner(String owner)
  {
    getTaxonomyPackageOwners().add(owner);
  }

  private String cpsDimensionCode;
  private String cpsDimensionId;
  private String cpsDimensionTypeId;

  public void setCPSDimensionCode(String cpsDimensionCode)
  {
    this.cpsDimensionCode = cpsDimensionCode;
  }

  @JsonIgnore
  public String getCPSDimensionCode()
  {
    return cpsDimensionCode;
  }

  public void setCPSDimensionId(String cpsId)
  {
    this.cpsDimensionId = cpsId;
  }

  @JsonIgnore
  public String getCPSDimensionId()
  {
    return cpsDimensionId;
  }

  public void setCPSDimensionTypeId(String cpsDimensionTypeId) 
  {
    this.cpsDimensionTypeId = cpsDimensionTypeId;
  }

  @JsonIgnore
  public String getCPSDimensionTypeId()
  {
    return cpsDimensionTypeId;
  }

  private List<String> levelNames = new ArrayList<String>();
  public List<String> getLevelNames()
  {
    return levelNames;
  }
  @Override
  public void addLevelName(String levelName)
  {
    levelNames.add(levelName);
  }
  @Override
  public void clearLevelNames()
  {
    levelNames.clear();
  }

  private List<DimensionLevel> levels = new ArrayList<DimensionLevel>();

  public List<DimensionLevel> getLevels()
  {
    return levels;
  }

  public void setLevels(List<DimensionLevel> levels)
  {
    this.levels = levels;
  }

  /**
   * The members of every level, level by level (none when the levels are not read).
   */
  @JsonIgnore
  public List<DimensionMember> getMembers()
  {
    List<DimensionMember> members = new ArrayList<DimensionMember>();
    if (levels != null)
    {
      for (DimensionLevel level : levels)
      {
        if (level.getMembers() != null)
        {
          members.addAll(level.getMembers());
        }
      }
    }
    return members;
  }

  @Override
  public boolean equals(Object obj)
  {

    // Relies on the superclass check to reject null or non-Dimension objects before the cast
    // below.
    if (!super.equals(obj))
      return false;

    final Dimension other = (Dimension)obj;

    if (type == null) {
      if (other.type != null)
        return false;
    } 
    else if (type != other.type)
      return false;

    // Level names, levels and members are compared in list order, so the same items in a different
    // order make the dimensions unequal.
    if (type != other.type ||
        categoryKey != other.categoryKey ||
        levelNames.size() != other.levelNames.size() ||
        levels.size() != other.levels.size() 
        )
      return false;

    //compare level names
    for (int i = 0; i < levelNames.size(); i++) {
      if (!(levelNames.get(i)).equals(other.levelNames.get(i)))
        return false;
    }

    //compare levels
    for (int i = 0; i < levels.size(); i++) {      
      DimensionLevel lvl = levels.get(i);
      DimensionLevel otherLvl = other.levels.get(i);
      if (!lvl.getName().equals(otherLvl.getName()))
        return false;

      if (lvl.getMembers().size() != otherLvl.getMembers().size()) 
        return false;

      //compare members
      for (int j = 0; j < lvl.getMembers().size(); j++) {
        if (!(lvl.getMembers().get(j)).equals(otherLvl.getMembers().get(j)))
          return false;
      }
    }

    return true;
  }


  @Override
  public List<ArchDep> getDependencies(ArchDepResources resources)
  {
    List<ArchDep> dependencies = new ArrayList<>();

    // A dimension owned by any taxonomy package reports no dependencies at all, not even its
    // category.
    if (getTaxonomyPackageOwners().isEmpty()) {
      ArchUtils.addDependency(dependencies, ObjRelationship.OBJECT_CATEGORY, ObjectType.DimensionCategory, getCategoryKey());

      // Formulas in members can reference members of other dimensions, which need dependencies.
      if ((this.type != DimensionType.SCENARIO) && levels != null && levels.size() > 0)
      {
        addDependenciesForLiKeyReferencesInFormulas(dependencies, resources);
      }
    }

    return dependencies;
  }

  // Create dependencies to any other Dimensions that have line items referenced in formula fields belonging to members of this Dimension.
  private void addDependenciesForLiKeyReferencesInFormulas(List<ArchDep> dependencies, ArchDepResources resources)
  {
    final ExpressionCalculator exprCalc = resources.getExpressionCalculator();
    Map<String, CaseInsensitiveSet> liKeyRefsLiKeys = new HashMap<>();

    // Get the set of line item keys that are viewable in one of this dimension's members
    CaseInsensitiveSet viewableLikeysThisDim = new CaseInsensitiveSet();

    // We will hold the referenced line item keys here
    CaseInsensitiveSet refdLiKeys = new CaseInsensitiveSet();

    // Collect the line item keys referenced in the members' formulas
    for (DimensionLevel level : levels)
    {
      for (DimensionMember member : level.getMembers())
      {
        final String liKey = member.getLiKey();
        viewableLikeysThisDim.add(liKey);

        String f = member.getFormula();
        if (f != null && f.length() > 0)
        {
          CaseInsensitiveSet refd = new CaseInsensitiveSet();
          // Both dollar-axis and dollar-or-at-word references count; a member with no references
          // adds no map entry.
          refd.addAll(exprCalc.extractLiKeysFromDollarAxisKeyExpression(f));
          refd.addAll(exprCalc.extractLiKeysFromDollarOrAtWordExpression(f));
          if (refd.size() > 0)
          {
            // A later member with the same line item key replaces the earlier entry.
            liKeyRefsLiKeys.put(liKey, refd);
            refdLiKeys.addAll(refd);
          }
        }
      }
    }

    // Registered before the own-dimension keys are removed, so resources sees every reference,
    // including those within this dimension.
    resources.addLiKeyReferences(liKeyRefsLiKeys);

    // from the set of referenced line item keys, remove those that are viewable in one of this 
    // dimension's members, since those are not cross-dimension references
    refdLiKeys.removeAll(viewableLikeysThisDim);

    // LinkedHashSet keeps each referenced dimension once, in first-seen order.
    final Set<Integer> dimKeys = new LinkedHashSet<>();
    for (final String refdLiKey : refdLiKeys)
    {      
      if (resources.isDirectlySecuredLiKey(refdLiKey))
      {
        // already known to be a directly-secured line item
        continue;
      }

      final Dimension refdDim = resources.getDimensionWithLiKey(refdLiKey);
      if (refdDim == null)
      {
        // "_SCEN_" (in any case) has no dimension but is a known referenced item.
        if (!"_SCEN_".equalsIgnoreCase(refdLiKey))
        {
          resources.getLogger().warn("Could not find dimension with LI_KEY " + refdLiKey);
          resources.addDirectlySecuredLiKey(refdLiKey);
        }
        continue;
      }

      final int refdDimKey = refdDim.getId();

      // Sanity check: a formula in this dimension should never reference a line item that is 
      // viewable in one of the dimension's own members. If this happens, something has gone wrong.
      if (refdDimKey == getId())
      {
        resources.addDirectlySecuredLiKey(refdLiKey);
        continue;
      }

      // If the referenced line item is not visible in the referenced dimension, then
      // treat it as a directly-secured line item.
      if (!lineItemIsVisibleInDim(refdLiKey, refdDim))
      {
        resources.addDirectlySecuredLiKey(refdLiKey);
        continue;
      }

      dimKeys.add(refdDim.getId());
    }

    ArchUtils.addDependency(dependencies, ObjRelationship.FORMULA_LI_REFERENCE, ObjectType.Dimension, dimKeys);
  }

  // Line item keys are matched ignoring case, in line with the case-insensitive sets used above.
  private boolean lineItemIsVisibleInDim(String liKey, Dimension dim)
  {
    List<DimensionLevel> levels = dim.getLevels();

    // levels can be null.
    if (levels == null)
    {
      return false;
    }

    // Throws NullPointerException if a member has a null line item key.
    for (DimensionLevel dimLevel : dim.getLevels())
    {
      for (DimensionMember dimMember : dimLevel.getMembers())
      {
        if (dimMember.getLiKey().equalsIgnoreCase(liKey))
          return true;
      }
    }
    return false;
  }
}
