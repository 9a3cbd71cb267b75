package com.tibco.pof.admindomain;

/*
 * Bean used to hold the encryption key.
 */
class ApplicationSymmetricKeyContext
{
    /**
     * Stays null until a key is assigned; readers must handle the null case, and the array is
     * shared by reference, not copied.
     */
    byte[] key = null;
}
