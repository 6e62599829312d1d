/*
 * Holds one currency as five strings that plain accessors read and write, with no validation or
 * conversion.
 */
package com.vellelio.scrapital.model;

/**
 * A currency of the catalogue.
 */
public class Currency {

    private String id;  // currency id
    private String name;  // currency name
    private String sign;  // currency sign
    /**
     * The active flag is text, not a boolean, so callers compare its string value; it is null
     * until set.
     */
    private String active;  // active flag
    /**
     * The rate is text as well; converting an amount means parsing it first, and a null or
     * malformed rate fails at that parse, not here.
     */
    private String rate;  // conversion rate

    public Currency() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
