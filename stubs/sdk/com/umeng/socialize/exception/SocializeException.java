// Stand-in for the Umeng social SDK's SocializeException: the error type of sign-in callbacks.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
