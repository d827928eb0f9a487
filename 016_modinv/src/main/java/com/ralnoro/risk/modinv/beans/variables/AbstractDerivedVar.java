/*
 * Base for variables that hang off a parent variable. It stores the parent as an object reference,
 * plus the parent's name and key, and adds codegen checks on top of the base field checks.
 * assertValidForCodegen runs the base checks first, then walks the ancestry for cycles, then
 * compares calc types with the direct parent, and finally validates the parent recursively.
 * Subclasses with a second parent feed it into the cycle walk by overriding getParentVar2.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.util.ArrayList;
import java.util.List;

/** Derived (non-root) var, linked to a parent var */
public abstract class AbstractDerivedVar extends AbstractVar {
  
  /**
   * Object reference used by validation. parentName and parentKey are held separately, and no
   * setter here keeps them in step with it.
   */
  private AbstractVar parentVar;
  private String parentName;
  private int parentKey;
  
  public AbstractDerivedVar(VarType varType) {
    super(varType);
  }
  
  @Override
  public boolean isDerived() {
    return true;
  }  
  
  @Override
  public AbstractVar getParentVar() {
    return this.parentVar;
  }
  
  @Override
  public void setParentVar(AbstractVar parentVar) {
    this.parentVar = parentVar;
  }

  @Override
  public boolean isReferencibleOnly() {
    return false;
  }
  
  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    super.assertValidForCodegen();
    
    //check for loop in lineage
    if (hasLoopInLineage()) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.var_loop_parentage, 
          new Object[] {getName()});    
    }
    
    //check calc types
    if (parentVar != null) {
      final CalcType parentCalcType = parentVar.getCalcType();
      final CalcType thisCalcType = this.getCalcType();
      
      // An age-indexed var may not sit on a simulation parent, and a staticCalc var needs a
      // staticCalc parent. Every other pairing passes here.
      if (thisCalcType==CalcType.ageIndexed && parentCalcType==CalcType.simulation) {
        throw new MimCodeGenValidationException(MimCodeGenErrorType.ageidx_var_invalid_parent,    
            new Object[] {getName()});           
      }
      if (thisCalcType==CalcType.staticCalc && parentCalcType!=CalcType.staticCalc) {
        throw new MimCodeGenValidationException(MimCodeGenErrorType.static_var_invalid_parent,    
            new Object[] {getName()});     
      }
      
      //recursively validate parent var
      parentVar.assertValidForCodegen();
      
    }
    
  }
  
  /** Check if current var has a loop in its lineage */
  private boolean hasLoopInLineage() {
    if (this.parentVar==null) {
      return false;
    }
    
    // Equality compares names ignoring case, so a parent named "Rate" under a var named "RATE"
    // counts as a self-loop.
    if (equals(this.parentVar)) {
      //self-reference loop 
      return true;
    } else {
      // Lineage holds the path from this var upward. For example, if A has parent B and B's parent
      // is A, lineage starts as [A,B]; B's parent A is already present, so a loop is reported.
      final List<AbstractVar> lineage = new ArrayList<AbstractVar>(3);
      lineage.add(this);
      lineage.add(this.parentVar);
      return hasLoopInLineage(this.parentVar, lineage);
    }
  }
  
  /** Recursive logic for determining loop checking */
  private boolean hasLoopInLineage(AbstractVar var, List<AbstractVar> lineage) {
    
    {
      //parent1
      AbstractVar parent = var.getParentVar();
      if (parent != null) {
        if (lineage.contains(parent)) {
          return true;
        }
        lineage.add(parent);
        if (hasLoopInLineage(parent, lineage)) {
          return true;
        }
        // Removing the parent after its branch backtracks the path. Because of this, two branches
        // that share an ancestor (B and C both off A) are not mistaken for a loop when the second
        // branch reaches A again.
        lineage.remove(parent);
      }
    }
    
    {
      //parent2
      AbstractVar parent = var.getParentVar2();
      if (parent != null) {
        if (lineage.contains(parent)) {
          return true;
        }
        lineage.add(parent);
        if (hasLoopInLineage(parent, lineage)) {
          return true;
        }
        lineage.remove(parent);
      }
    }   
    
    return false;
  }
  
  
  @Override
  public String toString() {
    return super.toString() + " parentVar=" + (this.parentVar==null?"<null>" : ("["+this.parentVar.toString()+"]"));      
  }

  @Override
  public String getParentName() {
    return this.parentName;
  }


  public void setParentName(String parentName) {
    this.parentName = parentName;
  }

  @Override
  public int getParentKey() {
    return this.parentKey;
  }


  public void setParentKey(int parentKey) {
    this.parentKey = parentKey;
  }

}
