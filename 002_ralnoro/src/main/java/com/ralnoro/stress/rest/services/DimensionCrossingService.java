/*
 * Stores dimension crossings as a tree: a definition row owns set rows, each set is linked to
 * member sets through owner_x_object rows, and each member set holds rows that point at dimension
 * members. Reads run a mapper's SQL and take the rows the mapper collected, while creates insert
 * the tree top-down, passing each generated key to the children. Updates delete and then recreate
 * under the same keys. The import method parses a file with SET, DIMENSION and MEMBERS columns,
 * gathers every validation error, and then builds the tree through the create method.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMember;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.config.bean.DimensionCrossingSet;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.mapper.DimensionCrossingMapper;
import com.ralnoro.stress.jdbc.mapper.DimensionCrossingMemberSetMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class DimensionCrossingService extends BaseService implements IDimensionCrossingService {

   /**
    * Set by the constructor to the most recently constructed instance so that static callers can
    * reach the service; it stays null until one is built.
    */
   public static IDimensionCrossingService dimensionCrossingService;

   /**
    * Both templates wrap the same data source, so positional and named-parameter statements run
    * against one database.
    */
   private JdbcTemplate jdbcTemplate;

   private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

   @Autowired
   public DimensionCrossingService(AtomikosNonXADataSourceBean pDataSource) {
      this.jdbcTemplate = new JdbcTemplate(pDataSource);
      this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(pDataSource);
      DimensionCrossingService.dimensionCrossingService = this;
   }

   @Override
   @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
   public List<DimensionCrossing> listDimensionCrossings() {
      // The mapper gathers rows as the template calls it, so the query's own return value is
      // ignored and the result is read from the mapper; the current date is bound as the only
      // parameter of the mapper's SQL.
      DimensionCrossingMapper diMapper = new DimensionCrossingMapper();
      this.jdbcTemplate.query(diMapper.getSql(), diMapper, new Object[] { new java.util.Date() });
      return diMapper.getDimensionCrossings();
   }

   @Override
   @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
   public DimensionCrossing getDimensionCrossing(int dimCrossingId) {
      DimensionCrossingMapper diMapper = new DimensionCrossingMapper();
      this.jdbcTemplate.query(diMapper.getSql(dimCrossingId), diMapper, new Object[] { new java.util.Date() });
      // No matching row is reported as an EmptyResultDataAccessException expecting one row; the
      // case-insensitive lookup below returns null instead.
      if (diMapper.getDimensionCrossings().isEmpty()) {
         throw new EmptyResultDataAccessException(1);
      }
      return diMapper.getDimensionCrossings().get(0);
   }

   @Override
   public DimensionCrossing getDimensionCrossingCaseInsensitive(String name) {
      DimensionCrossingMapper diMapper = new DimensionCrossingMapper();
      // When several rows match the name, only the first collected crossing is returned; none
      // gives null.
      this.jdbcTemplate.query(diMapper.getSql(name), diMapper, new Object[] { new java.util.Date() });
      if (diMapper.getDimensionCrossings().isEmpty()) {
         return null;
      }
      return diMapper.getDimensionCrossings().get(0);
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public DimensionCrossing createDimensionCrossing(DimensionCrossing dimCrossing) {
      // Requires a session with a user, whose name stamps the audit columns.
      String user = RiskSessionHolder.getSession().getUser().getName();
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      String keyColumn = "";
      String keyValue = "";

      // A nonzero id is inserted as an explicit key, which lets an update recreate the row under
      // its old id while keeping the incoming created fields; id 0 lets the database generate the
      // key and stamps created user and time now.
      if (dimCrossing.getId() != 0) {
         keyColumn = "dimcrossing_definition_sk, ";
         keyValue = ":id,";
      }
      else {
         dimCrossing.setCreatedByUser(user);
         dimCrossing.setCreatedTimestamp(timestamp);
      }
      // The updated fields are stamped on every call, whether the key is new or reused.
      dimCrossing.setUpdatedByUser(user);
      dimCrossing.setUpdatedTimestamp(timestamp);
      //@formatter:off
      String sql = new StringBuilder(
               "INSERT INTO dimcrossing_definition (").append(keyColumn)
                  .append("dimcrossing_definition_nm, file_nm, dimcrossing_definition_desc, created_user_id, created_dttm, updated_user_id, updated_dttm)")
                  .append(" VALUES ").append("(").append(keyValue).append(":name, :fileName, :description, :createdByUser, :createdTimestamp, :updatedByUser, :updatedTimestamp)")
                  .toString();
      //@formatter:on

      SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(dimCrossing);

      KeyHolder keyHolder = new GeneratedKeyHolder();
      this.namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "dimcrossing_definition_sk" });
      // The id is read back from the key holder in both cases, so the object carries the stored
      // key for the child inserts.
      dimCrossing.setId(((Number) keyHolder.getKeys().get("dimcrossing_definition_sk")).intValue());
      // A crossing with null sets is stored as the definition row alone.
      if (dimCrossing.getDimensionCrossingSets() != null) {
         for (DimensionCrossingSet dimCrossingSet : dimCrossing.getDimensionCrossingSets()) {
            keyColumn = "";
            keyValue = "";
            if (dimCrossingSet.getId() != 0) {
               keyColumn = "dimcrossing_set_sk, ";
               keyValue = ":id,";
            }

            // Each set gets the parent's key before its properties are bound as parameters, so
            // :dimensionCrossingId resolves to the new definition row.
            dimCrossingSet.setDimensionCrossingId(dimCrossing.getId());
            //@formatter:off
            sql = new StringBuilder(
                  "INSERT INTO dimcrossing_set (").append(keyColumn)
                     .append("dimcrossing_definition_sk, dimcrossing_set_nm)")
                     .append(" VALUES ").append("(").append(keyValue).append(":dimensionCrossingId, :name)")
                     .toString();
            //@formatter:on

            fileParameters = new BeanPropertySqlParameterSource(dimCrossingSet);
            this.namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "dimcrossing_set_sk" });
            dimCrossingSet.setId(((Number) keyHolder.getKeys().get("dimcrossing_set_sk")).intValue());

            if (dimCrossingSet.getDimensionCrossingMemberSets() != null) {
               for (DimensionCrossingMemberSet dimCrossingMemberSet : dimCrossingSet.getDimensionCrossingMemberSets()) {
                  // The member set is inserted first, because its generated key is needed for the
                  // owner_x_object row that ties it to this set (owner = set, object = member
                  // set).
                  dimCrossingMemberSet = createDimensionCrossingMemberSet(dimCrossingMemberSet);
                  sql = "INSERT INTO owner_x_object (owner_type_cd, owner_sk, object_type_cd, object_sk) values (?,?,?,?)";
                  this.jdbcTemplate.update(sql,
                        new Object[] { ObjectType.DimensionCrossingSet.getCode(), dimCrossingSet.getId(), ObjectType.DimensionCrossingMemberSet.getCode(), dimCrossingMemberSet.getId() });
               }
            }
         }
      }

      // Re-reads the stored crossing so the caller sees what the database holds; this throws if
      // the row cannot be read back.
      return getDimensionCrossing(dimCrossing.getId());
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public DimensionCrossing updateDimensionCrossing(DimensionCrossing dimCrossing) {
      // Deletes the whole crossing and re-inserts it; because the id is nonzero,
      // createDimensionCrossing reuses the same key and keeps the created fields from the input
      // object.
      deleteDimensionCrossings(Utils.toList(dimCrossing.getId()));
      return createDimensionCrossing(dimCrossing);
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public void deleteDimensionCrossing(int dimCrossingKey) {
      deleteDimensionCrossings(Utils.toList(dimCrossingKey));
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public void deleteDimensionCrossings(List<Integer> dimCrossingKeys) {
      // Builds the condition on dimcrossing_definition_sk from the key list; the same fragment
      // serves as a join condition and as a WHERE clause below.
      String dimCrossingKeysStr = Utils.toLists("dimcrossing_definition_sk", dimCrossingKeys);

      //@formatter:off
      //Delete the dimension crossing member sets that AREN'T named.
      String sql = new StringBuilder(
            "delete from dimcrossing_member_set where dimcrossing_member_set_sk in ")
            .append("( select oxo.object_sk from owner_x_object oxo join dimcrossing_set dcs on ").append(dimCrossingKeysStr)
            .append(" join dimcrossing_member_set dcms on dcms.dimcrossing_member_set_sk = oxo.object_sk and dcms.dimcrossing_member_set_nm is null")
            .append(" where oxo.owner_type_cd = ? and oxo.owner_sk = dcs.dimcrossing_set_sk and oxo.object_type_cd = ?)")
            .toString();
      //@formatter:on
      this.jdbcTemplate.update(sql, new Object[] { ObjectType.DimensionCrossingSet.getCode(), ObjectType.DimensionCrossingMemberSet.getCode() });

      //Delete dimension crossing member set owner_x_object
      sql = "delete from owner_x_object where object_type_cd = ? and owner_type_cd = ? and owner_sk in ( select " +
            "dimcrossing_set_sk from dimcrossing_set dcs  where " + dimCrossingKeysStr + ")";
      // Parameters follow the SQL order here: object type first, then owner type.
      this.jdbcTemplate.update(sql, new Object[] { ObjectType.DimensionCrossingMemberSet.getCode(), ObjectType.DimensionCrossingSet.getCode() });

      //Delete the dimension crossing definition
      sql = "delete from dimcrossing_definition where " + dimCrossingKeysStr;
      // The definition row is deleted last, after the member sets and links found through it.
      this.jdbcTemplate.update(sql);
   }
   
   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public List<DimensionCrossingMemberSet> listNamedDimensionCrossingMemberSets(int dimId) {
      DimensionCrossingMemberSetMapper diMapper = new DimensionCrossingMemberSetMapper();
      // Appends a filter on the member set's dimension key to the mapper SQL; the date stays the
      // first parameter and dimId is the second.
      this.jdbcTemplate.query(DimensionCrossingMemberSetMapper.getSql() + " where dcms.dimension_definition_sk = ?", diMapper, new Object[] { new java.util.Date(), dimId });
      return diMapper.getDimensionCrossingMemberSets();
   }
   
   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public DimensionCrossingMemberSet getDimensionCrossingMemberSet(int dimCrossingMemberSetId) {
      DimensionCrossingMemberSetMapper diMapper = new DimensionCrossingMemberSetMapper();
      // Throws EmptyResultDataAccessException when the key matches no member set.
      this.jdbcTemplate.query(DimensionCrossingMemberSetMapper.getSql(dimCrossingMemberSetId), diMapper, new Object[] { new java.util.Date() });
      if (diMapper.getDimensionCrossingMemberSets().isEmpty()) {
         throw new EmptyResultDataAccessException(1);
      }
      return diMapper.getDimensionCrossingMemberSets().get(0);
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public DimensionCrossingMemberSet createDimensionCrossingMemberSet(DimensionCrossingMemberSet dimCrossingMemberSet) {
      // A non-blank name makes this a named member set: the trimmed name is looked up
      // case-insensitively, and if it is found, that row's key is taken over and the row deleted,
      // so the insert below replaces it under the same key. A blank name is turned into null, so
      // the set stays unnamed.
      if ((dimCrossingMemberSet.getName() != null)) {
         String name = dimCrossingMemberSet.getName().trim();
         if (!name.isEmpty()) {
            //Remove this named member set when it exists; it is re-inserted below with the same key.
            try {
               // No existing row with that name throws EmptyResultDataAccessException, which is
               // caught so the incoming id is kept.
               dimCrossingMemberSet.setId(this.jdbcTemplate.queryForObject("select dimcrossing_member_set_sk from dimcrossing_member_set where UPPER(dimcrossing_member_set_nm) = UPPER(?)", Integer.class, new Object[] { name }));
               this.jdbcTemplate.update("delete from dimcrossing_member_set where dimcrossing_member_set_sk = ?", dimCrossingMemberSet.getId());
            }
            catch (EmptyResultDataAccessException ex) {
               //do nothing
            }
         }
         else {
            dimCrossingMemberSet.setName(null);
         }
      }

      String user = RiskSessionHolder.getSession().getUser().getName();
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      String keyColumn;
      String keyValue;
      // Only a positive id is inserted as an explicit key; 0 or a negative id lets the database
      // generate one and stamps the created fields.
      if (dimCrossingMemberSet.getId() > 0) {
         keyColumn = "dimcrossing_member_set_sk, ";
         keyValue = ":id ,";
      }
      else {
         dimCrossingMemberSet.setCreatedByUser(user);
         dimCrossingMemberSet.setCreatedTimestamp(timestamp);
         keyColumn = "";
         keyValue = "";
      }
      dimCrossingMemberSet.setUpdatedByUser(user);
      dimCrossingMemberSet.setUpdatedTimestamp(timestamp);
      
      //@formatter:off
      String sql = new StringBuilder(
            "INSERT INTO dimcrossing_member_set (").append(keyColumn)
               .append("dimension_definition_sk, dimcrossing_member_set_nm, created_user_id, created_dttm, updated_user_id, updated_dttm)")
               .append(" VALUES ").append("(").append(keyValue).append(":dimensionId, :name, :createdByUser, :createdTimestamp, :updatedByUser, :updatedTimestamp)")
               .toString();
      //@formatter:on
      
      KeyHolder keyHolder = new GeneratedKeyHolder();
      SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(dimCrossingMemberSet);

      this.namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "dimcrossing_member_set_sk" });
      // The stored key is written back so the member rows below and the caller's owner_x_object
      // insert can refer to it.
      dimCrossingMemberSet.setId(((Number) keyHolder.getKeys().get("dimcrossing_member_set_sk")).intValue());

      if (dimCrossingMemberSet.getDimensionCrossingMembers() != null) {
         for (DimensionCrossingMember member : dimCrossingMemberSet.getDimensionCrossingMembers()) {
            // Each member gets the parent key before binding, and then its own generated
            // dimcrossing_member_sk.
            member.setDimensionCrossingMemberSetId(dimCrossingMemberSet.getId());
            sql = "INSERT INTO dimcrossing_member (dimcrossing_member_set_sk, dimension_member_sk) VALUES (:dimensionCrossingMemberSetId, :dimensionMemberId)";
            fileParameters = new BeanPropertySqlParameterSource(member);
            this.namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "dimcrossing_member_sk" });
            member.setId(((Number) keyHolder.getKeys().get("dimcrossing_member_sk")).intValue());
         }
      }

      // Returns the same object it was given, now holding the generated keys, without reading it
      // back.
      return dimCrossingMemberSet;
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public DimensionCrossingMemberSet updateDimensionCrossingMemberSet(DimensionCrossingMemberSet dimCrossingMemberSet) {
      String sql = "delete from dimcrossing_member_set where dimcrossing_member_set_sk = ?";
      // Removes the old row so the create call can re-insert it under the same positive id; a
      // matching name may also take over and delete another row first.
      this.jdbcTemplate.update(sql, new Object[] { dimCrossingMemberSet.getId() });
      dimCrossingMemberSet = createDimensionCrossingMemberSet(dimCrossingMemberSet);
      // Reads the member set back from the database so the result reflects what was stored.
      dimCrossingMemberSet = getDimensionCrossingMemberSet(dimCrossingMemberSet.getId());
      return dimCrossingMemberSet;
   }

   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public void deleteDimensionCrossingMemberSet(int dimCrossingMemberSetId) {
      //Delete the owner_x_object links to this member set
      String sql = "delete from owner_x_object where object_type_cd = ? and owner_type_cd = ? and object_sk = ?";
      // The links are removed before the member set row, and only links owned by crossing sets are
      // matched.
      this.jdbcTemplate.update(sql, new Object[] { ObjectType.DimensionCrossingMemberSet.getCode(), ObjectType.DimensionCrossingSet.getCode(), dimCrossingMemberSetId });
      sql = "delete from dimcrossing_member_set where dimcrossing_member_set_sk = ?";
      this.jdbcTemplate.update(sql, new Object[] { dimCrossingMemberSetId });
   }
   
   
   @Override
   @Transactional
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public DimensionCrossing importDimensionCrossings(String name, String fileName, InputStream in) throws IOException {
      // The file is parsed into a result set whose header row names the columns.
      FileLoader.FileResultSet rs = FileLoader.getResultSet(in);
      
      String user = RiskSessionHolder.getSession().getUser().getName();
      Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
      // Id 0 makes createDimensionCrossing generate the key; the description is empty and both
      // users are the caller.
      DimensionCrossing dimCrossing = new DimensionCrossing(0, name, fileName, "", user, user, currentTimestamp, currentTimestamp);
      
      final String SET_HEADER = "SET".toUpperCase();
      final String DIM_HEADER = "DIMENSION".toUpperCase();
      final String MEM_HEADER = "MEMBERS".toUpperCase();
      
      List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
      
      int setIdx = -1, dimIdx = -1, memIdx = -1;
      String[] headers = rs.getHeaders();
      // Headers match after trimming and uppercasing, so " set " matches SET; blank headers are
      // ignored and unknown ones are errors. The indices only record whether a header is present,
      // since values are later read by header name.
      for(int i = 0; i < headers.length; i++){
         if(headers[i] != null && !headers[i].trim().isEmpty()){
            String header = headers[i].trim().toUpperCase();
            if(header.equals(SET_HEADER)){
               setIdx = i;
            }
            else if(header.equals(DIM_HEADER)){
               dimIdx = i;
            }
            else if(header.equals(MEM_HEADER)){
               memIdx = i;
            }
            else{
               errors.add(new I18NMessage("services.dim.crossing.invalid.header.fmt.txt", header));
            }
         }
      }

      if(setIdx == -1)
         errors.add(new I18NMessage("services.dim.crossing.missing.header.fmt.txt", SET_HEADER));
      if(dimIdx == -1)
         errors.add(new I18NMessage("services.dim.crossing.missing.header.fmt.txt", DIM_HEADER));
      if(memIdx == -1)
         errors.add(new I18NMessage("services.dim.crossing.missing.header.fmt.txt", MEM_HEADER));
      
      // Header errors stop the import before any row is read.
      if(!errors.isEmpty())
         throw new StressValidationException("services.dim.crossing.validation.failed.txt", errors, "rest.bad.file.post.remediation.txt");

      // Keyed by the uppercased set name, so "Rates" and "RATES" fall into one set, which keeps
      // the first spelling seen.
      Map<String, DimensionCrossingSet> dimCrossSetMap = new HashMap<String, DimensionCrossingSet>();
      //SET -> {SET-DIMENSION -> memberset}
      Map<String, Map<String, DimensionCrossingMemberSet>> dimMemberSetMap = new HashMap<String, Map<String, DimensionCrossingMemberSet>>();
      //DIMENSION_NAME-> {LI_KEY -> DimensionMember}
      Map<String, Map<String, DimensionMember>> dimMembers = new HashMap<String, Map<String, DimensionMember>>();
      //DIMENSION_NAME-> DIMENSION_ID
      Map<String, Integer> dimIds = new HashMap<String, Integer>();
      // Dimension names that were not found are remembered, so later rows report the error without
      // another lookup.
      Set<String> invalidDimensions = new HashSet<String>();
      while(rs.next()){
         String setValue = rs.getString(SET_HEADER);
         // wasNull is checked before trim so a null value is never trimmed; blank values become
         // null just like missing ones.
         if(rs.wasNull() || setValue.trim().isEmpty())
            setValue = null;
         
         String dimValue = rs.getString(DIM_HEADER);
         if(rs.wasNull() || dimValue.trim().isEmpty())
            dimValue = null;
         else
            dimValue = dimValue.toUpperCase();
         
         String members = rs.getString(MEM_HEADER);
         if(rs.wasNull() || members.trim().isEmpty())
            members = null;
         else
            members = members.toUpperCase();
         
         //Blank line...just skip it
         if(setValue == null && dimValue == null && members == null)
            continue;
         
         // A partly filled row gives one error per empty column and is skipped, so parsing goes on
         // and every error in the file is collected.
         if(setValue == null || dimValue == null || members == null){
            if(setValue == null)
               errors.add(new I18NMessage("services.dim.crossing.missing.column.value.fmt.txt", rs.getCurrentLineNumber(), SET_HEADER));
            if(dimValue == null)
               errors.add(new I18NMessage("services.dim.crossing.missing.column.value.fmt.txt", rs.getCurrentLineNumber(), DIM_HEADER));
            if(members == null)
               errors.add(new I18NMessage("services.dim.crossing.missing.column.value.fmt.txt", rs.getCurrentLineNumber(), MEM_HEADER));
            continue;
         }
         
         if(invalidDimensions.contains(dimValue)){
            errors.add(new I18NMessage("services.dim.crossing.invalid.dim.fmt.txt", rs.getCurrentLineNumber(), dimValue));
            continue;
         }
         
         // The first row that uses a dimension loads it with its levels and indexes the first
         // level's members by uppercased LI key; later rows reuse this map.
         Map<String, DimensionMember> dimMembersMap = dimMembers.get(dimValue);
         if(dimMembersMap == null){
            //Let's grab the levels and level members
            Dimension dim = HierarchyService.hierarchyService.getDimensionByNameCaseInsensitive(dimValue, true);
            if(dim == null){
               errors.add(new I18NMessage("services.dim.crossing.invalid.dim.fmt.txt", rs.getCurrentLineNumber(), dimValue));
               invalidDimensions.add(dimValue);
               continue;
            }
            
            dimMembers.put(dimValue, dimMembersMap = new HashMap<String, DimensionMember>());
            dimIds.put(dimValue, dim.getId());
            
            // Only members of the first level are indexed, so LI keys from other levels are
            // reported as invalid.
            for(DimensionMember dm : dim.getLevels().get(0).getMembers())
               dimMembersMap.put(dm.getLiKey().toUpperCase(), dm);
         }
         
         String setKey = setValue.toUpperCase();
         DimensionCrossingSet set = dimCrossSetMap.get(setKey);
         
         Map<String, DimensionCrossingMemberSet> memberSetMap;
         if(set == null){
            //New dimcrossing set
            dimCrossSetMap.put(setKey, set = new DimensionCrossingSet(0, 0, setValue));
            dimMemberSetMap.put(setKey, memberSetMap = new HashMap<String, DimensionCrossingMemberSet>());
            dimCrossing.addDimensionCrossingSet(set);
         }
         else
            memberSetMap = dimMemberSetMap.get(setKey);
         
         // One member set per set and dimension pair: rows "A,REGION,EU" and "A,REGION,US" both
         // map to key "A-REGION" and merge into one member set holding EU and US.
         String memberSetName = setKey + "-" + dimValue;
         DimensionCrossingMemberSet memCrossSet = memberSetMap.get(memberSetName);
         if(memCrossSet == null){
            // The member set has a null name, so it is unnamed and gets removed along with its
            // crossing when that crossing is deleted.
            memCrossSet = new DimensionCrossingMemberSet(0, dimIds.get(dimValue), null, user, user, currentTimestamp, currentTimestamp);
            memberSetMap.put(memberSetName, memCrossSet);
            set.addDimensionCrossingMemberSet(memCrossSet);
         }
            
         // Members are comma-separated: " eu , us " gives keys EU and US. An unknown key is an
         // error, and a key already in the member set is skipped, so duplicates are stored once.
         for(String liKey : members.split(",")){
            liKey = liKey.trim().toUpperCase();
            DimensionMember dm = dimMembersMap.get(liKey);
            if(dm == null)
               errors.add(new I18NMessage("services.dim.crossing.invalid.likey.fmt.txt", rs.getCurrentLineNumber(), liKey, dimValue));
            else if(memCrossSet.getDimensionCrossingMember(liKey) == null){
               //add dim mem to the crossing member set
               DimensionCrossingMember dimCrossMem = new DimensionCrossingMember();
               dimCrossMem.setDimensionMemberId(dm.getId());
               dimCrossMem.setLiKey(liKey);
               memCrossSet.addDimensionCrossingMember(dimCrossMem);
            }
         }
      }
      
      //Ensure at least 2 dimension member sets have been defined for this set.
      if(dimCrossing.getDimensionCrossingSets() != null){
         for(DimensionCrossingSet dcs : dimCrossing.getDimensionCrossingSets()){
            // A set must cross at least two dimensions; a set whose rows all name REGION has one
            // member set and fails here.
            if(dcs.getDimensionCrossingMemberSets().size() <= 1)
               errors.add(new I18NMessage("services.dim.crossing.insufficient.member.sets.fmt.txt", dcs.getName()));
         }
      }
      
      // Any collected error aborts the import before any insert, so a bad file writes nothing.
      if(!errors.isEmpty())
         throw new StressValidationException("services.dim.crossing.validation.failed.txt", errors, "rest.bad.file.post.remediation.txt");
      
      // Persists the whole tree in this transaction and returns the crossing as read back from the
      // database.
      dimCrossing = createDimensionCrossing(dimCrossing);
      
      return dimCrossing;
   }
   
}
