/*
 * Holds two maps of Double keys to Double values, one general and one for service charge, each
 * starting as a TreeMap.
 */
package com.solnebex.dto;

import java.util.Map;
import java.util.TreeMap;

public class VatWrapper {

  /**
   * A TreeMap iterates in ascending key order; a map passed to a setter replaces it and keeps its
   * own ordering.
   */
  Map<Double, Double> vatMap = new TreeMap<>();
  Map<Double, Double> serviceChargeVatMap = new TreeMap<>();

  public Map<Double, Double> getServiceChargeVatMap() {
    return serviceChargeVatMap;
  }

  public void setServiceChargeVatMap(Map<Double, Double> serviceChargeVatMap) {
    this.serviceChargeVatMap = serviceChargeVatMap;
  }

  public Map<Double, Double> getVatMap() {
    return vatMap;
  }

  public void setVatMap(Map<Double, Double> vatMap) {
    this.vatMap = vatMap;
  }
}
