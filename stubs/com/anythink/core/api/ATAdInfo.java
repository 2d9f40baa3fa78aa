/* Stand-in for the Taku ad SDK's ad info (see ATSDK): the code reads none of its members. */
package com.anythink.core.api;

public class ATAdInfo {
}
