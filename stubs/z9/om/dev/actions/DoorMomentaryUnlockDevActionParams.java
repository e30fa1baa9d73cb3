// Stands in for the daemon's DoorMomentaryUnlockDevActionParams: a momentary unlock asked for by a user.
package z9.om.dev.actions;

public class DoorMomentaryUnlockDevActionParams {
}
