package com.tibco.pof.authorization;

import java.util.List;

/**
 * This class helps to track the name of users in a domain for some algorithm like
 * baseNameAlgorithm to remove conflict user names in a domain during user provisioning
 *
 *
 */

public interface UserNameTracker {

    /**
     * Add the user if user.getName() does not already exist in UserNameTracker
     * @param newUser
     * @return true if newUser is added
     */
    boolean addUser(User newUser);

    /**
     * Remove user if user.getName() exisit in UserNameTracker
     * @param user
     * @return true if user is removed
     */
    boolean removeUser(User user);

     /**
     * Add the user if userName does not aready exist in UserNameTracker
     * @param userName
     * @return true if userName is added
     */
    boolean addUser(String userName);
    /**
     * Remove user if userName exisit in UserNameTracker
     * @param userName
     * @return true if userName is removed
     */
    boolean removeUser(String userName);

    /**
     * Get a list of base user names that are valid user name
     * @return the valid user names
     */
    List getValidUserNames();

    /**
     * Get a list of user names that UserNameTracker holds
     * @return the user names
     */
    List getUserNames();

    /**
     * The user names in UserNameTracker does not come with an entity for it, so we can freely added and
     * remove the name without any consequence. One can call replaceUserName to either Capitalize or remove
     * extensions from a user to see if the result makes them distinct
     *
     * @param orgUser The original user name that is already added to UserNameTracker
     * @param newUser New user name that is about to replace organal user
     * @return true if the organal user name is replaced with newUser
     */
    boolean  replaceUserName(String orgUser, String newUser);

    /**
     * Tells whether the given user name is already held by this tracker. addUser(String) adds a
     * name only when this would be false, so a duplicate add returns false and changes nothing.
     */
    boolean containsUser(String user);
}
