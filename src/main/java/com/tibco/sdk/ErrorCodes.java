/*
 * Defines the AESDKJ error-code strings as interface constants that any class can reference as
 * ErrorCodes.errorCodeNNNN or inherit by implementing the interface. Each value is "AESDKJ-"
 * followed by the same four digits as the constant's name, from 0400 to 0523. MessageField and
 * TreeMessage pass these strings as the first argument when they build an MException or
 * MNestedException. They throw 0409 for a null argument and use 0407 to wrap a caught library
 * exception.
 */
package com.tibco.sdk;

/**
 * Fields declared in an interface are implicitly public, static and final, so every line below is
 * a compile-time String constant. Such constants are inlined into the classes that read them, so
 * after a value changes, every caller has to be recompiled to see the new text.
 */
public interface ErrorCodes {
    
    /**
     * Keep the name and the value in step, so that the digits after errorCode match the digits
     * after the hyphen. Nothing checks this at compile time, so a constant whose value carries
     * another number would still compile and would then report the wrong code.
     */
    public static final String errorCode0400 =		"AESDKJ-0400";
    /**
     * All values have the same shape, seven prefix characters plus four zero-padded digits. This
     * keeps them the same length and lets them sort in numeric order as plain strings.
     */
    public static final String errorCode0401 =		"AESDKJ-0401";
    public static final String errorCode0402 =		"AESDKJ-0402";
    public static final String errorCode0403 =		"AESDKJ-0403";
    public static final String errorCode0404 =		"AESDKJ-0404";
    public static final String errorCode0405 =		"AESDKJ-0405";
    public static final String errorCode0406 =		"AESDKJ-0406";
    /**
     * MessageField and TreeMessage pass this code to MNestedException together with the caught
     * TibrvException or UnsupportedEncodingException, so the original cause is carried along with
     * the code.
     */
    public static final String errorCode0407 =		"AESDKJ-0407"; //generic error
    public static final String errorCode0408 =		"AESDKJ-0408";
    /**
     * Thrown as MException(errorCode0409, name), where the second argument names what was null. It
     * is "TibrvMsg" in the MessageField message constructor, "MNode" in appendNode and "value" in
     * appendValue.
     */
    public static final String errorCode0409 =		"AESDKJ-0409"; //parameter was null
    public static final String errorCode0410 =		"AESDKJ-0410";
    public static final String errorCode0411 =		"AESDKJ-0411";
    public static final String errorCode0412 =		"AESDKJ-0412";
    public static final String errorCode0413 =		"AESDKJ-0413";
    public static final String errorCode0414 =		"AESDKJ-0414";
    public static final String errorCode0415 =		"AESDKJ-0415";
    public static final String errorCode0416 =		"AESDKJ-0416";
    public static final String errorCode0417 =		"AESDKJ-0417";
    public static final String errorCode0418 =		"AESDKJ-0418";
    public static final String errorCode0419 =		"AESDKJ-0419";
    public static final String errorCode0420 =		"AESDKJ-0420";
    public static final String errorCode0421 =		"AESDKJ-0421";
    public static final String errorCode0422 =		"AESDKJ-0422";
    public static final String errorCode0423 =		"AESDKJ-0423";
    public static final String errorCode0424 =		"AESDKJ-0424";
    public static final String errorCode0425 =		"AESDKJ-0425";
    public static final String errorCode0426 =		"AESDKJ-0426";
    public static final String errorCode0427 =		"AESDKJ-0427";
    public static final String errorCode0428 =		"AESDKJ-0428";
    public static final String errorCode0429 =		"AESDKJ-0429";
    public static final String errorCode0430 =		"AESDKJ-0430";
    public static final String errorCode0431 =		"AESDKJ-0431";
    public static final String errorCode0432 =		"AESDKJ-0432";
    public static final String errorCode0433 =		"AESDKJ-0433";
    public static final String errorCode0434 =		"AESDKJ-0434";
    public static final String errorCode0435 =		"AESDKJ-0435";
    public static final String errorCode0436 =		"AESDKJ-0436";
    public static final String errorCode0437 =		"AESDKJ-0437";
    public static final String errorCode0438 =		"AESDKJ-0438";
    public static final String errorCode0439 =		"AESDKJ-0439";
    public static final String errorCode0440 =		"AESDKJ-0440";
    public static final String errorCode0441 =		"AESDKJ-0441";
    public static final String errorCode0442 =		"AESDKJ-0442";
    public static final String errorCode0443 =		"AESDKJ-0443";
    public static final String errorCode0444 =		"AESDKJ-0444";
    public static final String errorCode0445 =		"AESDKJ-0445";
    public static final String errorCode0446 =		"AESDKJ-0446";
    public static final String errorCode0447 =		"AESDKJ-0447";
    public static final String errorCode0448 =		"AESDKJ-0448";
    public static final String errorCode0449 =		"AESDKJ-0449";
    public static final String errorCode0450 =		"AESDKJ-0450";
    public static final String errorCode0451 =		"AESDKJ-0451";
    public static final String errorCode0452 =		"AESDKJ-0452";
    public static final String errorCode0453 =		"AESDKJ-0453";
    public static final String errorCode0454 =		"AESDKJ-0454";
    public static final String errorCode0455 =		"AESDKJ-0455";
    public static final String errorCode0456 =		"AESDKJ-0456";
    public static final String errorCode0457 =		"AESDKJ-0457";
    public static final String errorCode0458 =		"AESDKJ-0458";
    public static final String errorCode0459 =		"AESDKJ-0459";
    public static final String errorCode0460 =		"AESDKJ-0460";
    public static final String errorCode0461 =		"AESDKJ-0461";
    public static final String errorCode0462 =		"AESDKJ-0462";
    public static final String errorCode0463 =		"AESDKJ-0463";
    public static final String errorCode0464 =		"AESDKJ-0464";
    public static final String errorCode0465 =		"AESDKJ-0465";
    public static final String errorCode0466 =		"AESDKJ-0466";
    public static final String errorCode0467 =		"AESDKJ-0467";
    public static final String errorCode0468 =		"AESDKJ-0468";
    public static final String errorCode0469 =		"AESDKJ-0469";
    public static final String errorCode0470 =		"AESDKJ-0470";
    public static final String errorCode0471 =		"AESDKJ-0471";
    public static final String errorCode0472 =		"AESDKJ-0472";
    public static final String errorCode0473 =		"AESDKJ-0473";
    public static final String errorCode0474 =		"AESDKJ-0474";
    public static final String errorCode0475 =		"AESDKJ-0475";
    public static final String errorCode0476 =		"AESDKJ-0476";
    public static final String errorCode0477 =		"AESDKJ-0477";
    public static final String errorCode0478 =		"AESDKJ-0478";
    public static final String errorCode0479 =		"AESDKJ-0479";
    public static final String errorCode0480 =		"AESDKJ-0480";
    public static final String errorCode0481 =		"AESDKJ-0481";
    public static final String errorCode0482 =		"AESDKJ-0482";
    public static final String errorCode0483 =		"AESDKJ-0483";
    public static final String errorCode0484 =		"AESDKJ-0484";
    public static final String errorCode0485 =		"AESDKJ-0485";
    public static final String errorCode0486 =		"AESDKJ-0486";
    public static final String errorCode0487 =		"AESDKJ-0487";
    public static final String errorCode0488 =		"AESDKJ-0488";
    public static final String errorCode0489 =		"AESDKJ-0489";
    public static final String errorCode0490 =		"AESDKJ-0490";
    public static final String errorCode0491 =		"AESDKJ-0491";
    public static final String errorCode0492 =		"AESDKJ-0492";
    public static final String errorCode0493 =		"AESDKJ-0493";
    public static final String errorCode0494 =		"AESDKJ-0494";
    public static final String errorCode0495 =		"AESDKJ-0495";
    public static final String errorCode0496 =		"AESDKJ-0496";
    public static final String errorCode0497 =		"AESDKJ-0497";
    public static final String errorCode0498 =		"AESDKJ-0498";
    public static final String errorCode0499 =		"AESDKJ-0499";
    /**
     * The numbering crosses from the 04xx range into the 05xx range here without a gap. The
     * four-digit padding keeps the value format the same on both sides of the boundary.
     */
    public static final String errorCode0500 =		"AESDKJ-0500";
    public static final String errorCode0501 =		"AESDKJ-0501";
    public static final String errorCode0502 =		"AESDKJ-0502";
    public static final String errorCode0503 =		"AESDKJ-0503";
    public static final String errorCode0504 =		"AESDKJ-0504";
    public static final String errorCode0505 =		"AESDKJ-0505";
    public static final String errorCode0506 =		"AESDKJ-0506";
    public static final String errorCode0507 =		"AESDKJ-0507";
    public static final String errorCode0508 =		"AESDKJ-0508";
    public static final String errorCode0509 =		"AESDKJ-0509";
    public static final String errorCode0510 =		"AESDKJ-0510";
    public static final String errorCode0511 =		"AESDKJ-0511";
    public static final String errorCode0512 =		"AESDKJ-0512";
    public static final String errorCode0513 =		"AESDKJ-0513";
    public static final String errorCode0514 =		"AESDKJ-0514";
    public static final String errorCode0515 =		"AESDKJ-0515";
    public static final String errorCode0516 =		"AESDKJ-0516";
    public static final String errorCode0517 =		"AESDKJ-0517";
    public static final String errorCode0518 =		"AESDKJ-0518";
    public static final String errorCode0519 =		"AESDKJ-0519";
    public static final String errorCode0520 =		"AESDKJ-0520";
    public static final String errorCode0521 =		"AESDKJ-0521";
    public static final String errorCode0522 =		"AESDKJ-0522";
    /**
     * The sequence ends at 0523, which makes 124 consecutive constants starting from
     * errorCode0400.
     */
    public static final String errorCode0523 =		"AESDKJ-0523";
}
