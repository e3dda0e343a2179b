package com.adobe.fmdita.profiles.conditionalattributes;

import java.util.Objects;

/**
 * One value of a conditional attribute with its display label and, optionally, the background and
 * text colours it is shown with. Two entries are equal when value and label are equal. The field
 * names are the JSON keys: value, label, backcolor, color.
 */
public class ValueLabel {
  String value;
  String label;
  String backcolor;
  String color;

  /**
   * backcolor and color stay null unless a longer constructor sets them.
   */
  public ValueLabel(String value, String label) {
    this.value = value;
    this.label = label;
  }

  public ValueLabel(String value, String label, String backcolor) {
    this(value, label);
    this.backcolor = backcolor;
  }

  public ValueLabel(String value, String label, String backcolor, String color) {
    this(value, label, backcolor);
    this.color = color;
  }

  public String getValue() {
    return value;
  }

  public String getLabel() {
    return label;
  }

  public String getBackColor() {
    return backcolor;
  }

  public String getColor() {
    return color;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ValueLabel)) {
      return false;
    }
    ValueLabel other = (ValueLabel) o;
    // Equality uses only value and label, so two entries that differ only in colours are equal and
    // a set keeps whichever was added first. hashCode must use the same two fields.
    return Objects.equals(value, other.value) && Objects.equals(label, other.label);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, label);
  }
}
