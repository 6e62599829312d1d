/*
 * Holds one question asked on a publication as five text fields: its id, the text, the answer, the
 * asker's user name and the publication's title. A new instance has every field null. The setters
 * fill the fields one at a time and check or convert nothing, so each field keeps exactly the text
 * it was given.
 */
package com.vellelio.scrapital.model;

/**
 * A question on a publication.
 */
public class Question {

    private String text;  // question text
    private String answer;  // answer, "null" while unanswered
    private String username;  // asker's user name
    private String publicationTitle;  // publication title
    private String id;  // question id

    public Question() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPublicationTitle() {
        return publicationTitle;
    }

    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
