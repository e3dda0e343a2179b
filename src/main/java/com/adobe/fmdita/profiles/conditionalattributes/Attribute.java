/*
 * Holds one conditional attribute, its name and the value-label pairs it may take, as stored in
 * profile JSON and merged by ProfileService.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

public class Attribute {
  String name;
  ValueLabel[] values;

  public Attribute(String name, ValueLabel[] values) {
    super();
    this.name = name;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ValueLabel[] getValues() {
    return values;
  }

  public void setValues(ValueLabel[] values) {
    this.values = values;
  }

}
