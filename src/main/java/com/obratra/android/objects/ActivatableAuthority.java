package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.io.Response.StandardResponse;

import e2.g_2;
import e2.k_2;

import h1.c_2;

public final class ActivatableAuthority
extends StandardResponse
implements Parcelable
{
    @c_2(value = "AuthorityCode")
    private final String authorityCode;
    @c_2(value = "TypeCode")
    private final String typeCode;
    @c_2(value = "PortalUrl")
    private final String portalUrl;
    @c_2(value = "AuthorityName")
    private final String authorityName;
    @c_2(value = "ProductDescription")
    private final String productDescription;
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<ActivatableAuthority> CREATOR = new Parcelable.Creator<ActivatableAuthority>() {
        @Override
        public ActivatableAuthority createFromParcel(Parcel parcel) {
            k_2.e(parcel, "input");
            return new ActivatableAuthority(parcel);
        }

        @Override
        public ActivatableAuthority[] newArray(int n) {
            return new ActivatableAuthority[n];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getAuthorityCode() {
        return this.authorityCode;
    }

    public final String getAuthorityName$app_NorfolkRelease() {
        return this.authorityName;
    }

    public final String getPortalUrl$app_NorfolkRelease() {
        return this.portalUrl;
    }

    public final String getProductDescription$app_NorfolkRelease() {
        return this.productDescription;
    }

    public final String getTypeCode() {
        return this.typeCode;
    }

    @Override
    public void writeToParcel(Parcel parcel, int n) {
        k_2.e(parcel, "dest");
        parcel.writeString(this.authorityCode);
        parcel.writeString(this.authorityName);
        parcel.writeString(this.portalUrl);
        parcel.writeString(this.productDescription);
        parcel.writeString(this.typeCode);
    }

    public ActivatableAuthority(Parcel parcel) {
        k_2.e(parcel, "input");
        String code = parcel.readString();
        this.authorityCode = code == null ? "" : code;
        String name = parcel.readString();
        this.authorityName = name == null ? "" : name;
        String url = parcel.readString();
        this.portalUrl = url == null ? "" : url;
        String description = parcel.readString();
        this.productDescription = description == null ? "" : description;
        String type = parcel.readString();
        this.typeCode = type == null ? "" : type;
    }


    public static final class Companion {
        public Companion(g_2 marker) {
            this();
        }

        private Companion() {
        }
    }
}
