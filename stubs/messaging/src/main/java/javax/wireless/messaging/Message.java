/*
 * Stand-in for JSR-120 (javax.wireless.messaging), which no registry serves: only what 002_client calls.
 */
package javax.wireless.messaging;

public interface Message {
}
