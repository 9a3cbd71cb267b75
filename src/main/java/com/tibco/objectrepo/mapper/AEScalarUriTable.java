/*
 * Pairs each AE scalar global name with the URI of the same scalar in the ae.aeschema schema, as
 * one fixed two-column table. Because fields of an interface are implicitly public, static and
 * final, any class in this package can read the table directly; no methods are involved.
 */
package com.tibco.objectrepo.mapper;

/**
 * Mappers for static AE scalar types, given as a static table of
 * scalar global names and their AE schema URIs.
 */
interface AEScalarUriTable {

    /**
     * Each of the 23 rows is {global name, schema URI}, and no global name appears twice. Both
     * columns use the same scalar name: the text after "/tibco/public/scalar/ae/" is appended to
     * "/AESchemas/ae.aeschema#scalar.". For example, "/tibco/public/scalar/ae/dateTime.tz" maps to
     * "/AESchemas/ae.aeschema#scalar.dateTime.tz". A name containing a dot therefore keeps it
     * whole, so it must not be split at the dot.
     */
    static String gnToUri[][] = { { "/tibco/public/scalar/ae/dateTime",
            "/AESchemas/ae.aeschema#scalar.dateTime" },
            { "/tibco/public/scalar/ae/ui8",
                    "/AESchemas/ae.aeschema#scalar.ui8" },
            { "/tibco/public/scalar/ae/interval",
                    "/AESchemas/ae.aeschema#scalar.interval" },
            { "/tibco/public/scalar/ae/string",
                    "/AESchemas/ae.aeschema#scalar.string" },
            { "/tibco/public/scalar/ae/byte",
                    "/AESchemas/ae.aeschema#scalar.byte" },
            { "/tibco/public/scalar/ae/char",
                    "/AESchemas/ae.aeschema#scalar.char" },
            { "/tibco/public/scalar/ae/i8",
                    "/AESchemas/ae.aeschema#scalar.i8" },
            { "/tibco/public/scalar/ae/date",
                    "/AESchemas/ae.aeschema#scalar.date" },
            { "/tibco/public/scalar/ae/ui4",
                    "/AESchemas/ae.aeschema#scalar.ui4" },
            { "/tibco/public/scalar/ae/r8",
                    "/AESchemas/ae.aeschema#scalar.r8" },
            { "/tibco/public/scalar/ae/assocList",
                    "/AESchemas/ae.aeschema#scalar.assocList" },
            { "/tibco/public/scalar/ae/ui2",
                    "/AESchemas/ae.aeschema#scalar.ui2" },
            { "/tibco/public/scalar/ae/ui1",
                    "/AESchemas/ae.aeschema#scalar.ui1" },
            { "/tibco/public/scalar/ae/i4",
                    "/AESchemas/ae.aeschema#scalar.i4" },
            { "/tibco/public/scalar/ae/i2",
                    "/AESchemas/ae.aeschema#scalar.i2" },
            { "/tibco/public/scalar/ae/i1",
                    "/AESchemas/ae.aeschema#scalar.i1" },
            { "/tibco/public/scalar/ae/r4",
                    "/AESchemas/ae.aeschema#scalar.r4" },
            { "/tibco/public/scalar/ae/any",
                    "/AESchemas/ae.aeschema#scalar.any" },
            { "/tibco/public/scalar/ae/dateTime.tz",
                    "/AESchemas/ae.aeschema#scalar.dateTime.tz" },
            { "/tibco/public/scalar/ae/boolean",
                    "/AESchemas/ae.aeschema#scalar.boolean" },
            { "/tibco/public/scalar/ae/time",
                    "/AESchemas/ae.aeschema#scalar.time" },
            { "/tibco/public/scalar/ae/binary",
                    "/AESchemas/ae.aeschema#scalar.binary" },
            { "/tibco/public/scalar/ae/void",
                    "/AESchemas/ae.aeschema#scalar.void" } };

}
