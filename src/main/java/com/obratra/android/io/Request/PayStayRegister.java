/*
 * Registration request with phone, email, password, vehicle registration and a payment method that
 * starts null.
 */
package com.obratra.android.io.Request;

import com.obratra.android.objects.PaymentMethod;

public class PayStayRegister extends StandardRequest {

    public String phone = "";
    public String email = "";
    public String password = "";
    public String VRM = "";
    public PaymentMethod paymentMethod;

}
