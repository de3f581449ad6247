/*
 * Holds the strings "true" and "false" as shared constants.
 */
package kd.scm.pds.common.constant;

/**
 * 寻源公共常量
 */
public class SrcCommonConstant {

    public static final String TRUE = "true";

    public static final String FALSE = "false";
}
