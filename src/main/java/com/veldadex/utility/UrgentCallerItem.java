/*
 * Declares an empty class with no fields or methods.
 */
package com.veldadex.utility;

public class UrgentCallerItem {
}
