/*
 * Holds the address, subject, body and resource path of one letter, and offers EmailBuilder for
 * filling them in by chained calls.
 */
package com.Melrario.model;

import android.support.annotation.NonNull;

public class EMailLetter {

    /**
     * Empty-string defaults mean the getters return null only if a setter was given null.
     */
    private String mAddress = "";
    private String mSubject = "";
    private String mBody = "";
    private String mResourcePath = "";

    public EMailLetter() { }

    @NonNull
    public static EmailBuilder anEmailLetter() {
        return  new EmailBuilder();
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    public void setResourcePath(String mResourcePath) {
        this.mResourcePath = mResourcePath;
    }

    public static class EmailBuilder {

        /**
         * Every with call mutates this one instance, and build returns it without copying. Calling
         * build twice therefore gives the same object, and later with calls change a letter
         * already built.
         */
        private EMailLetter mEMailLetter;

        public EmailBuilder() {
            mEMailLetter = new EMailLetter();
        }

        public EmailBuilder withAddress(String address) {
            mEMailLetter.setAddress(address);
            return this;
        }

        public EmailBuilder withSubject(String subject) {
            mEMailLetter.setSubject(subject);
            return this;
        }

        public EmailBuilder withBody(String body) {
            mEMailLetter.setBody(body);
            return this;
        }

        public EmailBuilder withResource(String resource) {
            mEMailLetter.setResourcePath(resource);
            return this;
        }

        public EMailLetter build() {
            return mEMailLetter;
        }
    }
}
