package garleVo.osc.oscUtil;

import java.util.Vector;

/**
 * One OSC message: its name, its type tags and the values of the types that carry one. T, F, N,
 * [ and ] are types without a value, so args may be shorter than types.
 */
public class OscMessage {

  String name;
  Vector types = new Vector();
  Vector args = new Vector();

  public OscMessage(String name) {
    this.name = name;
  }

  public void addArg(Character type, Object value) {
    types.addElement(type);
    args.addElement(value);
  }

  /**
   * Adds '[' or ']' , a type with no value.
   */
  public void addBracket(Character bracket) {
    types.addElement(bracket);
  }

  public void setTypesAndArgs(Vector types, Vector args) {
    this.types = (types != null) ? types : new Vector();
    this.args = (args != null) ? args : new Vector();
  }
}
