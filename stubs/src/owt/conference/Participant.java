// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): a member of the conference.
package owt.conference;

public class Participant {
}
