/*
 * Callback contract whose single method receives an event as a plain Object.
 */
package com.valvizo.sismografo;

interface IServiceEventable {
    void OnEvent(Object obj);
}
