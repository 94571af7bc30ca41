/*
 * Declares an empty package-private class named Logger without any members.
 */
package alvevio;

class Logger {

}
