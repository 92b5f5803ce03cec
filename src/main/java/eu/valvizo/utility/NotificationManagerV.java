/*
 * Declares an empty public class with no fields or methods.
 */
package eu.valvizo.utility;

public class NotificationManagerV {
}
