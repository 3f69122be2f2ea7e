/*
 * Plain data holder for one discount entry; every field starts at zero, false or an empty string,
 * so none is null unless assigned later.
 */
package com.obratra.android.objects;

public class Discount {
    public int discountDetailId = 0;
    public String authorityCode = "";
    public String discountName = "";
    public int numberAvailable = 0;
    public String applicationType = "";
    public String calculationType = "";
    public double calculationAmount = 0D;
    public String alertType = "";
    public boolean blocked = false;
    public double priceIn = 0D;
    public double priceOut = 0D;
    public String discountHTML = "";
}
