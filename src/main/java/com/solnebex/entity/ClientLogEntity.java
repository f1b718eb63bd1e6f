/*
 * Holds one log record: user id, name, description, sync time and device id.
 */
package com.solnebex.entity;

public class ClientLogEntity extends BaseEntity {

  private Integer userId = Integer.MIN_VALUE;

  private String name;

  private String description;

  private String syncAt;

  private String deviceId;
}
