package com.tibco.infra.base;

import java.io.Serializable;

/**
 * Version information.
 */
public class Version implements Serializable {

    // The value computed before hashCode was added, so serialized versions still read back.
    private static final long serialVersionUID = 6975687451032373157L;

    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    private int label = 0;
    private int hotFix = 0;
    private boolean development = false;

    /**
     * Create a null version with all values set to 0.
     */
    public Version() {
    }

    /**
     * Create and initialize a new version instance (with hotFix set to
     * zero).
     */
    public Version(int major, int minor, int patch, int label) {
        this(major, minor, patch, label, 0);
    }

    /**
     * Create and initialize a new version instance; negative values are set
     * to zero.
     */
    public Version(int major, int minor, int patch, int label, int hotFix) {
        // Negative parts are clamped to 0 so compareTo and toString never see negative numbers.
        this.major = major < 0 ? 0 : major;
        this.minor = minor < 0 ? 0 : minor;
        this.patch = patch < 0 ? 0 : patch;
        this.label = label < 0 ? 0 : label;
        this.hotFix = hotFix < 0 ? 0 : hotFix;
    }

    /**
     * Create and initialize a new Version instance in developer mode.
     */
    public Version(int major, int minor, int patch, boolean development) {
        this.major = major < 0 ? 0 : major;
        this.minor = minor < 0 ? 0 : minor;
        this.patch = patch < 0 ? 0 : patch;
        this.label = 0;
        this.hotFix = 0;
        this.development = development;
    }

    /**
     * Parse the version string and set the internal fields. Accepted formats
     * are "major.minor.patch[.label]" and
     * "major.minor.patch_Vlabel[_Patch_hotFix]". Any other string yields 0.0.0.
     */
    public Version(String s) {
        if (s == null) {
            return;
        }

        boolean badVersion = false;
        // allocate space for the version fields
        String versionString = s.trim();

        // find indices for the separators
        int firstPeriod = versionString.indexOf(".");
        int secondPeriod = versionString.indexOf(".", firstPeriod + 1);
        int thirdPeriod = versionString.indexOf(".", secondPeriod + 1);
        // A "_V" anywhere switches to the label format, and the patch then ends at "_V".
        int labelIndex = versionString.indexOf("_V");
        int hotFixIndex = versionString.indexOf("_Patch");

        // Fewer than two periods is not a version, and all fields stay 0.
        if (firstPeriod == -1 || secondPeriod == -1) {
            // This is an illegal situation
            badVersion = true;
        } else {
            try {
                major = Integer.parseInt(versionString.substring(0, firstPeriod));
                minor = Integer.parseInt(versionString.substring(firstPeriod + 1, secondPeriod));
                if (labelIndex == -1) {
                    if (thirdPeriod == -1) {
                        patch = Integer.parseInt(versionString.substring(secondPeriod + 1));
                    } else {
                        patch = Integer.parseInt(versionString.substring(secondPeriod + 1, thirdPeriod));
                        label = Integer.parseInt(versionString.substring(thirdPeriod + 1));
                    }
                } else {
                    patch = Integer.parseInt(versionString.substring(secondPeriod + 1, labelIndex));
                    if (hotFixIndex == -1) {
                        label = Integer.parseInt(versionString.substring(labelIndex + 2));
                    } else {
                        label = Integer.parseInt(versionString.substring(labelIndex + 2, hotFixIndex));
                        // skip "_Patch_"
                        hotFix = Integer.parseInt(versionString.substring(hotFixIndex + 7));
                    }
                }

            } catch (NumberFormatException e) {
                badVersion = true;
            }
        }
        // Any parse failure resets every field, so a partly parsed string never leaves mixed
        // values.
        if (badVersion) {
            major = 0;
            minor = 0;
            patch = 0;
            label = 0;
            hotFix = 0;
        }
    }

    /**
     * Access the major version.
     */
    public int getMajorVersion() {
        return major;
    }

    /**
     * Access the minor version.
     */
    public int getMinorVersion() {
        return minor;
    }

    /**
     * Access the patch level.
     */
    public int getPatchVersion() {
        return patch;
    }

    /**
     * Access the label Vxx release number.
     */
    public int getLabel() {
        return label;
    }

    /**
     * Access the hotfix number.
     */
    public int getHotFix() {
        return hotFix;
    }

    /**
     * Access the development flag.
     */
    public boolean getIsDevelopment() {
        return development;
    }


    /**
     * Returns a string representation of the version.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(major);
        sb.append('.');
        sb.append(minor);
        sb.append('.');
        sb.append(patch);
        // The development format has no label or hotFix, and Version(String) cannot parse it back.
        if (development) {
            sb.append("_Dev_Build");
        } else {
            sb.append('_');
            sb.append('V');
            sb.append(label);
            if (hotFix > 0) {
                sb.append("_Patch_");
                sb.append(hotFix);
            }
        }
        return sb.toString();
    }

    public String shortString() {
        StringBuffer sb = new StringBuffer();
        sb.append(major);
        sb.append('.');
        sb.append(minor);
        sb.append('.');
        sb.append(patch);
        return sb.toString();
    }

    /**
     * Compare this version against another version, or one converted from a
     * string. Return 0 if equal, a positive value if this version is higher and
     * a negative value if it is lower; the magnitude tells which field differs
     * first (1 major, 2 minor, 3 patch, 4 label, 5 hotFix).
     */
    public int compareTo(Object thatVersion) {
        Version that;

        if (thatVersion instanceof Version) {
            that = (Version) thatVersion;
        } else {
            // Non-Version arguments are parsed from their toString form; strings that cannot be
            // parsed compare as 0.0.0.
            that = new Version(thatVersion.toString());
        }

        if (that.major < major)
            return 1;
        if (that.major > major)
            return -1;
        if (that.minor < minor)
            return 2;
        if (that.minor > minor)
            return -2;
        if (that.patch < patch)
            return 3;
        if (that.patch > patch)
            return -3;
        if (that.label < label)
            return 4;
        if (that.label > label)
            return -4;
        if (that.hotFix < hotFix)
            return 5;
        if (that.hotFix > hotFix)
            return -5;

        return 0;
    }

    /**
     * Return true if the objects are equal in major, minor, patch, label and
     * hotFix versions, or, for other objects, if their string forms match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Version) {
            Version that = (Version) o;
            // The development flag is not compared, though toString shows it.
            return (that.major == this.major) && (that.minor == this.minor) && (that.patch == this.patch) && (that.label == this.label)
                    && (that.hotFix == this.hotFix);
        }
        // A non-Version compares by string form, so for example a "1.2.3_V0" String equals version
        // 1.2.3 with label 0.
        return (o.toString().equals(this.toString()));
    }

    /**
     * Hash code consistent with equals between Version objects.
     */
    @Override
    public int hashCode() {
        int h = major;
        h = 31 * h + minor;
        h = 31 * h + patch;
        h = 31 * h + label;
        h = 31 * h + hotFix;
        return h;
    }

    /**
     * True when the argument is newer. Label is never compared here, unlike compareTo, so versions
     * differing only in label are not greater.
     */
    public boolean greaterThanThis(Version that) {
        boolean greater = false;
        if (that.getMajorVersion() > this.major) {
            greater = true;
        } else if (that.getMajorVersion() == this.major) {
            if (that.getMinorVersion() > this.minor) {
                greater = true;
            } else if (that.getMinorVersion() == this.minor) {
                if (that.getPatchVersion() > this.patch) {
                    greater = true;
                } else if (that.getPatchVersion() == this.patch) {
                    if (that.getHotFix() > this.hotFix)
                        greater = true;
                }
            }
        }
        return greater;
    }

    public boolean greaterThanOrEqualToThis(Version that) {
        // equals includes label but greaterThanThis ignores it, so a lower label with a higher
        // hotFix still counts as greater.
        return this.equals(that) || this.greaterThanThis(that);
    }

    public boolean greaterThanOrEqual(Version that) {
        // The roles are swapped here: true when this version is equal to or newer than the
        // argument.
        return this.equals(that) || that.greaterThanThis(this);
    }
}
