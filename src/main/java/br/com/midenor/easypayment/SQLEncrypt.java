/*
 * Declares an empty public class in the base package, with no members.
 */
package br.com.midenor.easypayment;

public class SQLEncrypt {

}
