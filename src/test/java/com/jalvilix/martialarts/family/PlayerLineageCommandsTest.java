/*
 * Exercises the /family command tree as typed by players, covering marriage, child requests, heir
 * requests and cancellation. Each test checks the chat output captured by Host.runAs and the
 * shared PlayerLineageData ledger. The helpers build the starting state directly through
 * PlayerLineageService: player sets a gender, married adds a request and an accept, and expecting
 * adds an accepted procreation request on top. That way each test begins one step before the
 * command it checks. Message keys appear untranslated with their arguments in parentheses, as in
 * "[to T1StatF] message.martialarts.family_status_spouse(T1StatM)".
 */
package com.jalvilix.martialarts.family;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /family typed by logged-in players; each test uses its own players, so the shared ledger never overlaps. */
class PlayerLineageCommandsTest {
    /**
     * Looked up on every call rather than kept, so each read sees the ledger the running server
     * holds at that moment.
     */
    private static PlayerLineageData ledger() {
        return PlayerLineageData.get(Host.server());
    }

    /**
     * The gender has to be set before any request. The refusal test shows that two MALE players
     * cannot marry, and neither can a player whose gender is empty.
     */
    private static ServerPlayer player(String name, String gender) {
        ServerPlayer player = Host.otherPlayer(name);
        MartialData.get(player).gender = gender;
        return player;
    }

    /**
     * The wife proposes and the husband accepts by naming her. The array is always {wife,
     * husband}, which the tests read as couple[0] and couple[1].
     */
    private static ServerPlayer[] married(String prefix) {
        ServerPlayer wife = player(prefix + "F", "FEMALE");
        ServerPlayer husband = player(prefix + "M", "MALE");
        PlayerLineageService.requestMarriage(wife, husband);
        PlayerLineageService.acceptMarriage(husband, wife);
        return new ServerPlayer[] {wife, husband};
    }

    /**
     * The wife asks for a child and the husband accepts. The pregnancy is then filed under
     * couple[0] as mother, which the heir tests rely on.
     */
    private static ServerPlayer[] expecting(String prefix) {
        ServerPlayer[] couple = married(prefix);
        PlayerLineageService.requestProcreation(couple[0]);
        PlayerLineageService.acceptProcreation(couple[1], couple[0]);
        return couple;
    }

    /**
     * Matches on kind as well as both ends, so a MARRIAGE proposal between the same pair does not
     * count as a PROCREATION one.
     */
    private static boolean hasProposal(ServerPlayer from, ServerPlayer to, PlayerLineageData.RequestKind kind) {
        return ledger().proposals().stream()
                .anyMatch(p -> p.kind() == kind && p.from().equals(from.getUUID()) && p.to().equals(to.getUUID()));
    }

    /**
     * Matches on the candidate alone, so the request is found whichever parent it was addressed
     * to.
     */
    private static boolean hasHeirRequest(ServerPlayer candidate) {
        return ledger().heirRequests().stream().anyMatch(r -> r.candidate().equals(candidate.getUUID()));
    }

    /**
     * A single player gets the empty-status message. Once married, the wife's status names her
     * husband.
     */
    @Test
    void statusShowsNoTiesThenTheSpouse() {
        ServerPlayer single = player("T1Single", "MALE");
        assertTrue(Host.runAs(single, "/family status").contains("[to T1Single] message.martialarts.family_status_empty"));
        ServerPlayer[] couple = married("T1Stat");
        String out = Host.runAs(couple[0], "/family status");
        assertTrue(out.contains("[to T1StatF] message.martialarts.family_status_spouse(T1StatM)"), out);
    }

    @Test
    void helpListsTheSubcommands() {
        // Both checked lines come from one help reply: the marriage subcommands, then the
        // pregnancy and general cancel forms.
        String out = Host.runAs(player("T1Helped", "MALE"), "/family help");
        assertTrue(out.contains("/family marry <player>, accept <player>, decline <player>, status"), out);
        assertTrue(out.contains("/family pregnancy cancel; /family cancel"), out);
    }

    /**
     * The typed command both messages the target and records a MARRIAGE proposal from bride to
     * groom.
     */
    @Test
    void marrySendsAProposal() {
        ServerPlayer bride = player("T1MarF", "FEMALE");
        ServerPlayer groom = player("T1MarM", "MALE");
        String out = Host.runAs(bride, "/family marry T1MarM");
        assertTrue(out.contains("[to T1MarM] message.martialarts.player_marriage_received(T1MarF)"), out);
        assertTrue(hasProposal(bride, groom, PlayerLineageData.RequestKind.MARRIAGE));
    }

    /**
     * The groom accepts by naming the proposer. The ledger then maps him to her, and the proposer
     * is told with both names, proposer first.
     */
    @Test
    void acceptMarriesTheProposer() {
        ServerPlayer bride = player("T1AccF", "FEMALE");
        ServerPlayer groom = player("T1AccM", "MALE");
        PlayerLineageService.requestMarriage(bride, groom);
        String out = Host.runAs(groom, "/family accept T1AccF");
        assertEquals(Optional.of(bride.getUUID()), ledger().spouse(groom.getUUID()));
        assertTrue(out.contains("[to T1AccF] message.martialarts.player_married(T1AccF, T1AccM)"), out);
    }

    /**
     * Declining removes the proposal without marrying anyone and tells the proposer who declined.
     */
    @Test
    void declineDropsTheProposal() {
        ServerPlayer bride = player("T1DecF", "FEMALE");
        ServerPlayer groom = player("T1DecM", "MALE");
        PlayerLineageService.requestMarriage(bride, groom);
        String out = Host.runAs(groom, "/family decline T1DecF");
        assertFalse(hasProposal(bride, groom, PlayerLineageData.RequestKind.MARRIAGE));
        assertTrue(out.contains("[to T1DecF] message.martialarts.family_request_declined_other(T1DecM)"), out);
        assertTrue(ledger().spouse(groom.getUUID()).isEmpty());
    }

    /**
     * The request takes no name: it goes to the asker's spouse and is recorded as PROCREATION from
     * wife to husband.
     */
    @Test
    void childRequestAsksTheSpouse() {
        ServerPlayer[] couple = married("T1Chr");
        String out = Host.runAs(couple[0], "/family child request");
        assertTrue(hasProposal(couple[0], couple[1], PlayerLineageData.RequestKind.PROCREATION));
        assertTrue(out.contains("[to T1ChrM] message.martialarts.procreation_received(T1ChrF)"), out);
    }

    /**
     * The husband accepts by naming the wife. The pregnancy is then found by her as mother, with
     * him as father.
     */
    @Test
    void childAcceptBeginsThePregnancy() {
        ServerPlayer[] couple = married("T1Cha");
        PlayerLineageService.requestProcreation(couple[0]);
        Host.runAs(couple[1], "/family child accept T1ChaF");
        PlayerLineageData.Pregnancy pregnancy = ledger().pregnancyByMother(couple[0].getUUID()).orElseThrow();
        assertEquals(couple[1].getUUID(), pregnancy.father());
    }

    /**
     * The candidate names only the mother, yet the request notice reaches both parents.
     */
    @Test
    void heirAsksThePregnantFamily() {
        ServerPlayer[] couple = expecting("T1Hei");
        ServerPlayer candidate = player("T1HeiC", "MALE");
        String out = Host.runAs(candidate, "/family heir T1HeiF");
        assertTrue(hasHeirRequest(candidate));
        assertTrue(out.contains("[to T1HeiF] message.martialarts.heir_request_received(T1HeiC)"), out);
        assertTrue(out.contains("[to T1HeiM] message.martialarts.heir_request_received(T1HeiC)"), out);
    }

    /**
     * Consent is counted per parent. After the mother accepts, the candidate is told of that
     * consent but is not yet bound to any pregnancy. Only the father's acceptance sets the
     * candidate on the mother's pregnancy and sends the candidate a message naming the mother.
     */
    @Test
    void heirAcceptNeedsBothParents() {
        ServerPlayer[] couple = expecting("T1Hac");
        ServerPlayer candidate = player("T1HacC", "FEMALE");
        PlayerLineageService.requestHeir(candidate, couple[0]);
        String first = Host.runAs(couple[0], "/family heir accept T1HacC");
        assertTrue(first.contains("message.martialarts.heir_parent_consented(T1HacC)"), first);
        assertTrue(ledger().pregnancyForCandidate(candidate.getUUID()).isEmpty());
        String second = Host.runAs(couple[1], "/family heir accept T1HacC");
        assertTrue(second.contains("[to T1HacC] message.martialarts.heir_candidate_accepted(T1HacF)"), second);
        assertEquals(Optional.of(candidate.getUUID()), ledger().pregnancyByMother(couple[0].getUUID()).orElseThrow().candidate());
    }

    /**
     * One parent's decline, here the father's, is enough to drop the request and tell the
     * candidate who declined.
     */
    @Test
    void heirDeclineDropsTheRequest() {
        ServerPlayer[] couple = expecting("T1Hde");
        ServerPlayer candidate = player("T1HdeC", "MALE");
        PlayerLineageService.requestHeir(candidate, couple[0]);
        String out = Host.runAs(couple[1], "/family heir decline T1HdeC");
        assertFalse(hasHeirRequest(candidate));
        assertTrue(out.contains("[to T1HdeC] message.martialarts.heir_candidate_declined(T1HdeM)"), out);
    }

    /**
     * The command takes no name; the candidate's own request is removed and the candidate is told.
     */
    @Test
    void heirWithdrawDropsTheCandidatesOwnRequest() {
        ServerPlayer[] couple = expecting("T1Hwd");
        ServerPlayer candidate = player("T1HwdC", "MALE");
        PlayerLineageService.requestHeir(candidate, couple[0]);
        String out = Host.runAs(candidate, "/family heir withdraw");
        assertFalse(hasHeirRequest(candidate));
        assertTrue(out.contains("[to T1HwdC] message.martialarts.heir_withdrawn"), out);
    }

    /**
     * Either parent may cancel. Here the father cancels, the pregnancy is no longer found for the
     * mother, and the mother receives the cancellation message.
     */
    @Test
    void pregnancyCancelEndsItForBothParents() {
        ServerPlayer[] couple = expecting("T1Pcn");
        String out = Host.runAs(couple[1], "/family pregnancy cancel");
        assertTrue(ledger().pregnancyForParent(couple[0].getUUID()).isEmpty());
        assertTrue(out.contains("[to T1PcnF] message.martialarts.pregnancy_cancelled"), out);
    }

    /**
     * /family cancel withdraws the sender's own pending proposals, so the bride's MARRIAGE
     * proposal is gone.
     */
    @Test
    void cancelWithdrawsThePlayersPendingRequests() {
        ServerPlayer bride = player("T1CanF", "FEMALE");
        ServerPlayer groom = player("T1CanM", "MALE");
        PlayerLineageService.requestMarriage(bride, groom);
        String out = Host.runAs(bride, "/family cancel");
        assertFalse(hasProposal(bride, groom, PlayerLineageData.RequestKind.MARRIAGE));
        assertTrue(out.contains("[to T1CanF] message.martialarts.family_requests_cancelled"), out);
    }

    /**
     * Each refusal is checked by its message key. The refused actions are marrying the same
     * gender, an empty gender or oneself; an unknown name, which hits the command parser's own
     * error; accepting a proposal never made; and acting with no spouse, pregnancy, proposal or
     * heir request. The nameless player's heir request gets family_invalid_target even though
     * T1BadA is not pregnant. The closing checks show that no refusal left a proposal or marriage
     * behind.
     */
    @Test
    void refusedFamilyActionsChangeNothing() {
        ServerPlayer first = player("T1BadA", "MALE");
        ServerPlayer second = player("T1BadB", "MALE");
        ServerPlayer nameless = player("T1BadC", "");
        assertTrue(Host.runAs(first, "/family marry T1BadB").contains("message.martialarts.family_invalid_target"));
        assertTrue(Host.runAs(first, "/family marry T1BadC").contains("message.martialarts.family_invalid_target"));
        assertTrue(Host.runAs(first, "/family marry T1BadA").contains("message.martialarts.family_invalid_target"));
        assertTrue(Host.runAs(first, "/family marry Nobody").contains("No player was found"));
        assertTrue(Host.runAs(second, "/family accept T1BadA").contains("message.martialarts.family_invalid_target"));
        assertTrue(Host.runAs(first, "/family child request").contains("message.martialarts.family_not_married"));
        assertTrue(Host.runAs(first, "/family pregnancy cancel").contains("message.martialarts.family_not_pregnant"));
        assertTrue(Host.runAs(first, "/family cancel").contains("message.martialarts.family_request_missing"));
        assertTrue(Host.runAs(first, "/family heir withdraw").contains("message.martialarts.heir_request_missing"));
        assertTrue(Host.runAs(nameless, "/family heir T1BadA").contains("message.martialarts.family_invalid_target"));
        assertTrue(ledger().proposals().stream().noneMatch(p -> p.involves(first.getUUID()) || p.involves(second.getUUID())));
        assertTrue(ledger().marriage(first.getUUID()).isEmpty());
    }

    /**
     * A third player cannot propose to a married man, and a player with cultivation learned cannot
     * become an heir. Naming a woman who is not pregnant gives family_not_pregnant. The couple's
     * marriage is unchanged throughout, and a UUID with no ledger entry has no spouse.
     */
    @Test
    void marryingAgainOrACultivatedHeirIsRefused() {
        ServerPlayer[] couple = expecting("T1Two");
        ServerPlayer other = player("T1TwoX", "FEMALE");
        assertTrue(Host.runAs(other, "/family marry T1TwoM").contains("message.martialarts.family_already_married"));
        ServerPlayer cultivated = player("T1TwoC", "MALE");
        MartialData.get(cultivated).cultivationLearned = true;
        assertTrue(Host.runAs(cultivated, "/family heir T1TwoF").contains("message.martialarts.family_invalid_target"));
        ServerPlayer notPregnant = player("T1TwoN", "MALE");
        assertTrue(Host.runAs(notPregnant, "/family heir T1TwoX").contains("message.martialarts.family_not_pregnant"));
        assertFalse(hasHeirRequest(cultivated));
        assertEquals(Optional.of(couple[1].getUUID()), ledger().spouse(couple[0].getUUID()));
        UUID nobody = new UUID(1000L, 1L);
        assertTrue(ledger().spouse(nobody).isEmpty());
    }
}
