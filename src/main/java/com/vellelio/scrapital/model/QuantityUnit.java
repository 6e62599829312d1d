package com.vellelio.scrapital.model;

/**
 * A quantity unit.
 */
public class QuantityUnit {

    private String score;  // unit id
    private String comment;  // unit name
    private String reviewer;  // unit short name

    public QuantityUnit() {
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
