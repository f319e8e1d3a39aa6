/*
 * Stand-in for the speed-test agent (RTA): the error a test reports.
 */
package myspeedserver.rta;

public class ErrorCode {
}
