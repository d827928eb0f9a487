package com.ralnoro.risk.output.data;

import com.ralnoro.risk.output.FormattedTupleValue;

/**
 * A TupleValue whose value is as provided. Does NOT do processing on
 * the value.
 * 
 * The type of the value is FormulaTupleValue to distinguish it from set of
 * constants.
 */
public class FormulaTupleValue extends FormattedTupleValue<String>
{

  /**
   * The value is stored unchanged; no formatting or evaluation is applied.
   */
  public FormulaTupleValue(String value, String... tuples)
  {
    super(value, tuples);
  }

  /** Constructs a new FormulaTupleValue */
  public FormulaTupleValue(String value, Tuple tuple)
  {
    super(value, tuple);
  }

  @Override
  public String getValueType()
  {
    // The simple class name is reported as the value type so formulas can be told apart from
    // constant values.
    return this.getClass().getSimpleName();
  }
}
