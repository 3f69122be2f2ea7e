/*
 * Bundles one response: activatable authorities, activatable permits, item types, stay items and
 * item templates. fromJSONString parses the JSON and then links each stay item to its template by
 * ID, taken from the item's location when present and otherwise from the item itself.
 * getItemsForType filters stay items by permit type, and getActivatableAuthorityForPermit finds an
 * authority by code. The five typed arrays are written to and read from a Parcel in one fixed
 * order. Each ActiveItem parcels its own template, so links survive without relinking.
 */
package com.obratra.android.objects;

import app.data.ApiClient;

import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.io.Response.StandardResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ActiveItems extends StandardResponse implements Parcelable {
    @SerializedName(value = "ActivatableAuthorities")
    public ActivatableAuthority[] activatableAuthorities = null;
    @SerializedName(value = "ActivatablePermits")
    public ActivatablePermit[] activatablePermits = null;
    @SerializedName(value = "ItemTypes")
    public ActiveItemType[] itemTypes = null;
    @SerializedName(value = "StayItems")
    public ActiveItem[] stayItems = null;
    @SerializedName(value ="ItemTemplates")
    public ActiveItemTemplate[] itemTemplates = null;

    public ActiveItems() {

    }

    public static ActiveItems fromJSONString(String json) {
        try {
            ActiveItems activeItems = ApiClient.createGson().fromJson(json, ActiveItems.class);
            // stayItems is null when the JSON omits StayItems, so linking is skipped.
            if (activeItems.stayItems != null) {
                for (ActiveItem item : activeItems.stayItems) {
                    // When a location exists, only its template ID is used. For example, a
                    // location ID of 0 with an item ID of 7 assigns no template.
                    if (item.location != null) {
                        if (item.location.activeItemTemplateID != 0) {
                            item.template = activeItems.getTemplatesForID(item.location.activeItemTemplateID);
                        }
                    } else {
                        if (item.activeItemTemplateID != 0) {
                            item.template = activeItems.getTemplatesForID(item.activeItemTemplateID);
                        }
                    }
                }
            }
            return activeItems;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first authority whose code equals the permit's authorityCode. It returns null if
     * either argument is null or nothing matches.
     */
    public static ActivatableAuthority getActivatableAuthorityForPermit(ActivatableAuthority[]
            activatableAuthorities, ActivatablePermit permit) {
        if (activatableAuthorities == null || permit == null)
            return null;
        for (ActivatableAuthority authority : activatableAuthorities) {
            if (authority.getAuthorityCode().equals(permit.authorityCode))
                return authority;
        }
        return null;
    }

    /**
     * Returns the first template with the given ID, so a duplicate ID resolves to the earlier
     * entry. It returns null if there are no templates or no match.
     */
    private ActiveItemTemplate getTemplatesForID(int templateID) {
        if (this.itemTemplates == null)
            return null;
        for (ActiveItemTemplate activeItemTemplate : this.itemTemplates) {
            if (activeItemTemplate.templateID == templateID) {
                return activeItemTemplate;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always returns a new array, never null. Null items and items without a permitType are
     * skipped.
     */
    public ActiveItem[] getItemsForType(ActiveItemType activeItemType) {
        ArrayList<ActiveItem> items = new ArrayList<>();
        if (this.stayItems == null)
            return new ActiveItem[0];
        for (ActiveItem item : this.stayItems) {
            if (item == null)
                continue;
            if (item.permitType == null)
                continue;
            if (item.permitType.equals(activeItemType.typeCode))
                items.add(item);
        }
        return items.toArray(new ActiveItem[0]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor. A null array is written as a
        // null marker and reads back as null.
        dest.writeTypedArray(this.activatableAuthorities, flags);
        dest.writeTypedArray(this.activatablePermits, flags);
        dest.writeTypedArray(this.itemTypes, flags);
        dest.writeTypedArray(this.stayItems, flags);
        dest.writeTypedArray(this.itemTemplates, flags);
    }

    /**
     * Each array is read in its own try block. If a read throws, that field becomes an empty array
     * instead of null.
     */
    public ActiveItems(Parcel in) {
        try {
            this.activatableAuthorities = in.createTypedArray(ActivatableAuthority.CREATOR);
        } catch (Exception e) {
            this.activatableAuthorities = new ActivatableAuthority[0];
        }
        try {
            this.activatablePermits = in.createTypedArray(ActivatablePermit.CREATOR);
        } catch (Exception e) {
            this.activatablePermits = new ActivatablePermit[0];
        }
        try {
            this.itemTypes = in.createTypedArray(ActiveItemType.CREATOR);
        } catch (Exception e) {
            this.itemTypes = new ActiveItemType[0];
        }
        try {
            this.stayItems = in.createTypedArray(ActiveItem.CREATOR);
        } catch (Exception e) {
            this.stayItems = new ActiveItem[0];
        }
        try {
            this.itemTemplates = in.createTypedArray(ActiveItemTemplate.CREATOR);
        } catch (Exception e) {
            this.itemTemplates = new ActiveItemTemplate[0];
        }
    }

    public static final Creator<ActiveItems> CREATOR = new Creator<ActiveItems>() {
        @Override
        public ActiveItems createFromParcel(Parcel source) {
            return new ActiveItems(source);
        }

        @Override
        public ActiveItems[] newArray(int size) {
            return new ActiveItems[size];
        }
    };
}
