/*
 * Holds the data for one drawer row. The constructor used decides which badge is filled, a text
 * badge or an amount with its currency code, while the other stays null or 0. Name, icon and id
 * are final; the badges can be changed later through setters.
 */
package net.garnetix.model;

import androidx.annotation.DrawableRes;

/**
 * A drawer item: name, icon and id, with a count badge or an amount badge in a currency.
 */
public class Partition {
    private final String name;
    private final int imageID;
    private final int id;
    private String badge;
    /**
     * Stays 0 both when no amount badge was given and for a real amount of zero.
     */
    private float amountBadge;
    private String iso;

    public Partition(String name, int id) {
        // Passes icon 0, which is not a valid drawable resource id, for a row without an icon.
        this(name, 0, id);
    }

    public Partition(String name, @DrawableRes int imageID, int id) {
        this.name = name;
        this.imageID = imageID;
        this.id = id;
    }

    public Partition(String name, @DrawableRes int imageID, int id, String badge) {
        this(name, imageID, id);
        this.badge = badge;
    }

    public Partition(String name, @DrawableRes int imageID, int id, float amountBadge, String iso) {
        this(name, imageID, id);
        this.amountBadge = amountBadge;
        this.iso = iso;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImageID() {
        return imageID;
    }

    public String getBadgeValue() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public float getAmountBadge() {
        return amountBadge;
    }

    public void setAmountBadge(float amountBadge) {
        this.amountBadge = amountBadge;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }
}
