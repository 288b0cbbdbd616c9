/*
 * Stand-in for the management platform's user message that comes with an application command.
 */
package com.nextenso.mgmt.bos;

public class UserMessage {
}
