// Stand-in for the chat SDK's MessageBody: the base of the message bodies.
package com.ixsarex.chat;

public class MessageBody {
}
