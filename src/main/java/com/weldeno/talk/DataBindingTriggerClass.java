/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.weldeno.talk;

public class  DataBindingTriggerClass {
}
