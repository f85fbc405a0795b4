/*
 * Marks fields that JsonRPCHelper's serializer leaves out unless the request is for the heartbeat
 * service.
 */
package com.welvomex.ichecker.helper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IncludeHeartBeatOnly {
}
