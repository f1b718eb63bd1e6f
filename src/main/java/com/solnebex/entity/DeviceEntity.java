/*
 * Holds a device's name, ip and update time as strings.
 */
package com.solnebex.entity;

public class DeviceEntity extends BaseEntity{

  private String updatedAt;
  private String name;
  private String ip;



}
