/*
 * Holds int constants, one for each id name, as compile-time values that readers inline; they run
 * by one from 2130903042 to 2130903043 and from 2130903049 to 2130903056.
 */
package com.nornenix;

public final class IdRes {
    public static final int NPRDservicePackage = 2130903042;
    public static final int NPRDserviceType = 2130903043;
    public static final int np_paymentid = 2130903049;
    public static final int np_paymentmode = 2130903050;
    public static final int np_statusID = 2130903051;
    public static final int np_statusOption = 2130903052;
    public static final int np_statusttID = 2130903053;
    public static final int np_statusttOption = 2130903054;
    public static final int npstateID = 2130903055;
    public static final int npstateOption = 2130903056;
}
