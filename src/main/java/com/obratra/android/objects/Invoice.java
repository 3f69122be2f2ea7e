/*
 * Plain data holder for an invoice; money amounts are BigDecimal values starting at zero, and
 * dateTime stays null until assigned.
 */
package com.obratra.android.objects;

import java.math.BigDecimal;
import java.util.Date;

public class Invoice {
    public int invoiceID = 0;
    public String invoiceNumber = "";
    public String invoiceType = "";
    public Date dateTime = null;
    public BigDecimal totalAmount = new BigDecimal(0);
    public BigDecimal paidAmount = new BigDecimal(0);
    public BigDecimal outstandingAmount = new BigDecimal(0);
    public BigDecimal refundAmount = new BigDecimal(0);
}
