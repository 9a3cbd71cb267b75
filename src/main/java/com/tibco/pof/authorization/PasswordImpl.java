package com.tibco.pof.authorization;

import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.security.swi.tibcryptx.pswd.Password;

import java.util.Date;

/**
 * A stored user password with its creation date.
 */

public class PasswordImpl extends
    AbstractChildEntity implements Password {

    /**
     * Stored as epoch milliseconds. It stays 0 until set, so getCreationDate then returns the 1970
     * epoch.
     */
    protected long mCreationDate =  0;
    protected String mValue =  null;


    /**
     * Return the type of this entity (PasswordImpl.class).
     *
     * @return the entity type
     */
    @Override
    public Class getEntityType() {
        return PasswordImpl.class;
    }

    /**
     * Get the creation date.
     *
     * @return the creation date
     *
     * @see #setCreationDate(java.util.Date) setCreationDate
     * @see #getValue() getValue
     */
    @Override
    public Date getCreationDate() {
        // A new Date on each call, so changing the returned object does not change this entity.
        return new Date(mCreationDate);
    }

    /**
     * Sets the creation date.
     *
     * @param date the creation date
     *
     * @see #getCreationDate() getCreationDate
     * @see #getValue() getValue
     * @see #setValue(String) setValue
     */
    @Override
    public void setCreationDate(Date date) {
        // A null date throws NullPointerException. Each setter calls markForStorage after updating
        // its field.
        mCreationDate = date.getTime();
        markForStorage();
    }

    /**
     * Get the current encrypted password.
     *
     * @return the current password
     *
     * @see #getCreationDate() getCreationDate
     * @see #setCreationDate(Date) setCreationDate
     * @see #setValue(String) setValue
     */
    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * Sets the current encrypted password.
     *
     * @param value the new password
     *
     * @see #getCreationDate() getCreationDate
     * @see #setCreationDate(Date) setCreationDate
     * @see #getValue() getValue
     */
    @Override
    public void setValue(String value) {
        mValue = value;
        markForStorage();
    }


}
