package com.ralnoro.analytics.riskhp.api;

/**
 * Represents an instrument variable in Risk.
 */
public class InstrumentVariable extends TypedVariable
  {
  private static final long serialVersionUID = 6311431801449556619L;

  private int portfolioIndex; // Position within portfolio layout.

  /**
   * Default constructor.
   */
  public InstrumentVariable()
    {
    super();
    }

  /**
   * Constructor with fields initialized.
   * 
   * @param nm Variable name
   * @param lbl Variable label
   * @param cat Variable category
   * @param ix Variable index
   * @param fmt Variable format
   * @param pidx Position within portfolio layout
   */
  public InstrumentVariable(String nm, String lbl, String cat, int ix, Format fmt, int pidx)
    {
    super(ItemType.instrumentVariable, nm, lbl, cat, ix, fmt);
    this.portfolioIndex = pidx;
    }

  /**
   * Get the position of this variable in the portfolio layout.
   * @return index
   */
  public int getPortfolioIndex()
    {
    return this.portfolioIndex;
    }

  /**
   * Set the position of this variable in the portfolio layout.
   * @param ix Index to set
   */
  public void setPortfolioIndex(int ix)
    {
    this.portfolioIndex = ix;
    }

  /**
   * Return an identifying string for the instrument variable.
   * @return String
   */
  @Override
  public String toString()
    {
    // Appends the portfolio position to the base text of the variable.
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append(" portfolioIndex=" + this.portfolioIndex);
    
    return sb.toString();
    }
  }
