/*
 * Declares an empty class with no members.
 */
package com.galdemex.qcard.util;

public class RuleUtil {
}
