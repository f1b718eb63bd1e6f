/*
 * Holds one settings entry: key, value, label, type, visibility and update time.
 */
package com.solnebex.entity;

public class EnvironmentPropEntity  extends BaseEntity {

  private String envKey;
  private String value;
  private String label;
  private String type;
  private String visible;
  private String updatedAt;

}
