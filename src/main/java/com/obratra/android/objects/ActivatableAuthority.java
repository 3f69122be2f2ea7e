/*
 * Describes one authority by code, type, portal URL, name and product description, read from JSON
 * keys via Gson and passed between Android components as a Parcelable. The five fields are final
 * and have no setters, so only Gson's reflection or the Parcel constructor sets them. Only these
 * five fields cross a Parcel; nothing inherited from StandardResponse is written.
 */
package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.io.Response.StandardResponse;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.SerializedName;

public final class ActivatableAuthority
extends StandardResponse
implements Parcelable
{
    @SerializedName(value = "AuthorityCode")
    private final String authorityCode;
    @SerializedName(value = "TypeCode")
    private final String typeCode;
    @SerializedName(value = "PortalUrl")
    private final String portalUrl;
    @SerializedName(value = "AuthorityName")
    private final String authorityName;
    @SerializedName(value = "ProductDescription")
    private final String productDescription;
    public static final Companion Companion = new Companion(null);
    /**
     * Android finds this field by name to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ActivatableAuthority> CREATOR = new Parcelable.Creator<ActivatableAuthority>() {
        @Override
        public ActivatableAuthority createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "input");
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

    public final String getAuthorityName() {
        return this.authorityName;
    }

    public final String getPortalUrl() {
        return this.portalUrl;
    }

    public final String getProductDescription() {
        return this.productDescription;
    }

    public final String getTypeCode() {
        return this.typeCode;
    }

    /**
     * The order is code, name, URL, description, type, not declaration order; the Parcel
     * constructor must read in this same order or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int n) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.authorityCode);
        parcel.writeString(this.authorityName);
        parcel.writeString(this.portalUrl);
        parcel.writeString(this.productDescription);
        parcel.writeString(this.typeCode);
    }

    /**
     * A null read becomes an empty string, so rebuilt instances never hold null in these five
     * fields.
     */
    public ActivatableAuthority(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "input");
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


    /**
     * Empty holder with no members beyond its constructors; the marker constructor ignores its
     * argument and delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
