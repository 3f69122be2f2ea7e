/*
 * Holds a typed comment whose HTML body is rendered for display, and which travels in a Parcel as
 * its two strings.
 */
package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

public class LocationComment implements Parcelable {
    public String type = "";
    public String body = "";

    /**
     * Parses body as HTML in compact mode; this fromHtml overload needs API 24 or later.
     */
    public Spanned getTextAsHtml() {
        return Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT);
    }

    public static final Creator<LocationComment> CREATOR = new Creator<LocationComment>() {
        public LocationComment createFromParcel(Parcel in) {
            return new LocationComment(in);
        }

        public LocationComment[] newArray(int size) {
            return new LocationComment[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.body);
    }

    public LocationComment(Parcel in) {
        this.type = in.readString();
        this.body = in.readString();
    }
}
