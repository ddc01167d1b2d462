/*
 * Drives each workflow pattern end to end, with TextAgents and EvaluatorAgents as children, and
 * checks both the final answer and the prompts the model received. The helpers build named agents,
 * evaluators and patterns, send requests, wait for a pattern message with exact content, and write
 * orchestrator plans as JSON. Several tests send a second request in the same conversation to show
 * the earlier run does not leak into the next.
 */
package alremex.agentic.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.agent.EvaluatorAgent;
import alremex.agentic.agent.TextAgent;
import alremex.agentic.agent.UserProxyAgent;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.core.AgenticFlowComponent;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.pattern.chain.ChainWorkflowPattern;
import alremex.agentic.pattern.evaluator.EvaluatorOptimizerPattern;
import alremex.agentic.pattern.orchestrator.OrchestratorWorkerPattern;
import alremex.agentic.pattern.parallelization.ParallelizationWorkflowPattern;
import alremex.agentic.pattern.routing.RoutingWorkflowPattern;

import org.junit.jupiter.api.Test;

/**
 * Each workflow pattern run as a caller runs it: pattern and children named, the request sent
 * with the user proxy, the model's replies queued in call order, the answer read from the
 * conversation.
 */
class WorkflowPatternsTest extends AgenticTestSupport {

    /**
     * Evaluator verdicts: NEEDS asks for another draft with feedback, and PASS ends the loop.
     */
    private static final String NEEDS = "{\"evaluation\":\"NEEDS_IMPROVEMENT\",\"feedback\":\"be bolder\"}";
    private static final String PASS = "{\"evaluation\":\"PASS\",\"feedback\":\"ok\"}";
    /**
     * Yes/no verdicts that the orchestrator reads when checking progress; NO leads to a question
     * for the human.
     */
    private static final String YES = "{\"yesNoAnswer\":\"true\",\"reason\":\"fine\"}";
    private static final String NO = "{\"yesNoAnswer\":\"false\",\"reason\":\"the sea is unknown\"}";

    private TextAgent agent(String name) {
        return named(name, new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Act as " + name));
    }

    private EvaluatorAgent evaluator(String name) {
        return named(name, new EvaluatorAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Judge as " + name));
    }

    private <P extends AbstractAgenticPattern> P pattern(String name, P pattern, AgenticFlowComponent... children) {
        // Children are added in the order given, which is the order a chain runs them.
        named(name, pattern, skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Serve the request"));
        for (AgenticFlowComponent child : children) {
            pattern.add(child);
        }
        return pattern;
    }

    /** Sends a request that asks for the answer at the user proxy, in the given conversation if any. */
    private String ask(AgenticFlowComponent to, String content, String conversationId) {
        Message request = request(to.getName(), content);
        MessageUtil.addReplyTo(request, UserProxyAgent.NAME);
        if (conversationId != null) {
            request.addHeader(MessageHeader.CONVERSATION_ID, conversationId);
        }
        return send(request);
    }

    private Message answer(String conversationId, AgenticFlowComponent from, String content) throws InterruptedException {
        // Matching on the exact content as well as the sender means a message from the pattern
        // with other content does not end the wait.
        return awaitMessage(conversationId, from(from.getName()).and(m -> content.equals(m.getContentAsString())));
    }

    /**
     * Task ids and goals count from 1. For example, plan("a", "b") gives {"analysis":"split the
     * request","tasks":[...]} holding {"id":1,"goal":"task 1","agent":"a","reasoning":"fit"} and
     * {"id":2,"goal":"task 2","agent":"b","reasoning":"fit"}.
     */
    private static String plan(String... agents) {
        return IntStream.range(0, agents.length)
                .mapToObj(i -> "{\"id\":%d,\"goal\":\"task %d\",\"agent\":\"%s\",\"reasoning\":\"fit\"}".formatted(i + 1, i + 1, agents[i]))
                .collect(Collectors.joining(",", "{\"analysis\":\"split the request\",\"tasks\":[", "]}"));
    }

    @Test
    void chainPassesEachOutputOnAndAnswersTheCallerAlsoOnASecondRequest() throws InterruptedException {
        ChainWorkflowPattern chain = pattern("chain", new ChainWorkflowPattern(chat, tracing, messaging),
                agent("writer"), agent("editor"), agent("critic"));
        // Three agents take one reply each per request: alpha, beta and gamma for the first, then
        // delta, epsilon and zeta for the second.
        model.queue("alpha", "beta", "gamma", "delta", "epsilon", "zeta");

        String id = ask(chain, "A poem about tides", null);
        assertEquals(UserProxyAgent.NAME, answer(id, chain, "gamma").getTo());
        List<String> prompts = model.prompts();
        assertTrue(prompts.get(0).contains("A poem about tides"), prompts.get(0));
        // Each link's prompt carries the previous link's output.
        assertTrue(prompts.get(1).contains("alpha"), prompts.get(1));
        assertTrue(prompts.get(2).contains("beta"), prompts.get(2));

        ask(chain, "Another poem", id);
        answer(id, chain, "zeta");
        // The writer's prompt on the second request holds the new request, and six prompts in all
        // means three per request.
        assertTrue(prompts.get(3).contains("Another poem"), prompts.get(3));
        assertEquals(6, prompts.size());
    }

    @Test
    void evaluatorOptimizerImprovesTheDraftUntilAPassAlsoOnASecondRequest() throws InterruptedException {
        EvaluatorOptimizerPattern optimizer = pattern("optimizer", new EvaluatorOptimizerPattern(chat, tracing, messaging),
                evaluator("judge"));
        // Each round is a draft and then a verdict; the first request passes on draft 2 and the
        // second on draft 4.
        model.queue("draft 1", NEEDS, "draft 2", PASS, "draft 3", NEEDS, "draft 4", PASS);

        String id = ask(optimizer, "Name a cat", null);
        answer(id, optimizer, "draft 2");
        // The third prompt, which asks for the second draft, carries the judge's feedback.
        assertTrue(model.prompts().get(2).contains("be bolder"), model.prompts().get(2));

        ask(optimizer, "Name a dog", id);
        answer(id, optimizer, "draft 4");
        assertEquals(8, model.prompts().size());
    }

    @Test
    void evaluatorOptimizerKeepsOnlyEvaluatorsAndStopsAfterThreeRoundsEachWithTheLatestDraft() throws InterruptedException {
        EvaluatorOptimizerPattern optimizer = pattern("optimizer", new EvaluatorOptimizerPattern(chat, tracing, messaging),
                evaluator("strict"), agent("writer"), evaluator("picky"));
        // The writer is not an evaluator and is dropped, leaving strict and picky.
        assertEquals(2, optimizer.getChildren().size());
        // Six draft-and-NEEDS pairs: three rounds over two evaluators, none of them passing.
        for (int i = 1; i <= 6; i++) {
            model.queue("draft " + i, NEEDS);
        }

        String id = ask(optimizer, "Name a cat", null);
        // With no pass, the latest draft, draft 6, is still the answer, after 12 prompts.
        answer(id, optimizer, "draft 6");
        assertEquals(12, model.prompts().size());
    }

    @Test
    void orchestratorRunsThePlannedTasksInOrderAndAnswersWithTheTranscriptAlsoOnASecondRequest() throws InterruptedException {
        TextAgent researcher = agent("researcher");
        TextAgent writer = agent("writer");
        OrchestratorWorkerPattern orchestrator = pattern("orchestrator", new OrchestratorWorkerPattern(chat, tracing, messaging),
                researcher, writer);
        // Each request uses the plan, then each task's output followed by a YES progress check.
        // The first request takes 1 + 2 × 2 = 5 replies and the second 1 + 2 = 3.
        model.queue(plan(researcher.getName(), writer.getName()), "facts", YES, "article", YES, plan(writer.getName()), "poem", YES);

        String id = ask(orchestrator, "Write about tides", null);
        // The answer is a transcript of "Task ID #n - agent: " headers, each followed by that
        // task's output.
        answer(id, orchestrator, "Task ID #1 - " + researcher.getName() + ": \nfacts\n\n"
                + "Task ID #2 - " + writer.getName() + ": \narticle\n\n");
        assertEquals(5, model.prompts().size());

        ask(orchestrator, "Write a poem", id);
        answer(id, orchestrator, "Task ID #1 - " + writer.getName() + ": \npoem\n\n");
        // Index 6 is the writer's prompt on the second request; "No progress yet." shows the first
        // request's progress was not carried over.
        assertTrue(model.prompts().get(6).contains("No progress yet."), model.prompts().get(6));
    }

    @Test
    void orchestratorWithAPlanNamingAnUnknownAgentSaysNoPlan() throws InterruptedException {
        OrchestratorWorkerPattern orchestrator = pattern("orchestrator", new OrchestratorWorkerPattern(chat, tracing, messaging),
                agent("researcher"));
        // The plan names an agent that is not a child, so no task runs and only the planning
        // prompt is used.
        model.queue(plan("nobody"));

        String id = ask(orchestrator, "Write about tides", null);
        answer(id, orchestrator, "No plan could be defined for given input");
        assertEquals(1, model.prompts().size());
    }

    @Test
    void orchestratorAsksTheHumanWhenProgressIsWrongAndGoesOnWithTheReply() throws InterruptedException {
        TextAgent researcher = agent("researcher");
        OrchestratorWorkerPattern orchestrator = pattern("orchestrator", new OrchestratorWorkerPattern(chat, tracing, messaging),
                researcher);
        // The NO verdict on "facts" makes the orchestrator send the model's next reply to the user
        // proxy as a question.
        model.queue(plan(researcher.getName()), "facts", NO, "Which sea do you mean?", YES, "North Sea facts", YES);

        String id = ask(orchestrator, "Tides of the sea", null);
        assertEquals(UserProxyAgent.NAME, answer(id, orchestrator, "Which sea do you mean?").getTo());
        // The human reply carries only the conversation id and no reply-to.
        Message reply = request(orchestrator.getName(), "The North Sea");
        reply.addHeader(MessageHeader.CONVERSATION_ID, id);
        send(reply);

        // The human reply is kept in the transcript under task 1 as user-proxy, and the
        // researcher's later output follows as task 2. The seven prompts include the question.
        answer(id, orchestrator, "Task ID #1 - " + researcher.getName() + ": \nfacts\n\n"
                + "Task ID #1 - user-proxy: \nThe North Sea\n\n"
                + "Task ID #2 - " + researcher.getName() + ": \nNorth Sea facts\n\n");
        assertEquals(7, model.prompts().size());
    }

    @Test
    void orchestratorAsksTheHumanWhenTheModelGivesNoVerdict() throws InterruptedException {
        TextAgent researcher = agent("researcher");
        OrchestratorWorkerPattern orchestrator = pattern("orchestrator", new OrchestratorWorkerPattern(chat, tracing, messaging),
                researcher);
        // The verdict reply "null", and later a JSON with no yesNoAnswer, both count as no
        // verdict. Each time, the next reply goes to the human as a question.
        model.queue(plan(researcher.getName()), "facts", "null", "Are these facts right?", "{\"reason\":\"unsure\"}", "Which sea?");

        String id = ask(orchestrator, "Tides of the sea", null);
        assertEquals(UserProxyAgent.NAME, answer(id, orchestrator, "Are these facts right?").getTo());
        Message reply = request(orchestrator.getName(), "Yes");
        reply.addHeader(MessageHeader.CONVERSATION_ID, id);
        send(reply);
        assertEquals(UserProxyAgent.NAME, answer(id, orchestrator, "Which sea?").getTo());
    }

    @Test
    void routingHandsTheRequestToTheNamedAgentAndAnswersWithItsReply() throws InterruptedException {
        TextAgent sport = agent("sport");
        RoutingWorkflowPattern route = pattern("route", new RoutingWorkflowPattern(chat, tracing, messaging),
                agent("weather"), sport);
        // The first reply is the chosen agent's name and the second is sport's answer.
        model.queue(sport.getName(), "Two nil");

        String id = ask(route, "Who won?", null);
        answer(id, route, "Two nil");
        // The routed prompt carries sport's own system prompt, which shows the request reached
        // sport.
        assertTrue(model.prompts().get(1).contains("Act as sport."), model.prompts().get(1));
        assertEquals(2, model.prompts().size());
    }

    @Test
    void patternWithoutChildrenAndParallelizationAnswerEmpty() throws InterruptedException {
        ChainWorkflowPattern lonely = pattern("lonely", new ChainWorkflowPattern(chat, tracing, messaging));
        ParallelizationWorkflowPattern parallel = pattern("parallel", new ParallelizationWorkflowPattern(chat, tracing, messaging),
                agent("helper"));

        for (AbstractAgenticPattern pattern : List.of(lonely, parallel)) {
            String id = ask(pattern, "Anything", null);
            // Both patterns answer with empty assistant content. The parallelization pattern does
            // so without its helper making any prompt.
            assertEquals(MessageRole.ASSISTANT, answer(id, pattern, "").getRole());
        }
        assertTrue(model.prompts().isEmpty());
    }
}
