/*
 * Package-private contract by which each event class reports its fixed namespace string.
 */
package com.selritec.saipreprocess.kernal.entity;

interface Event {
    String getNameSpace();
}
