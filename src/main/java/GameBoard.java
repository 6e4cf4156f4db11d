/*
 * The guesser. Data 131072 holds the things, one "name;category;answers" line each, with one
 * answer a question: y, n or ? for unknown. Data 196608 holds the questions, one a line. The
 * board asks the category, then the question that splits the candidates best, and guesses once
 * a candidate leads clearly.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class GameBoard
{
    /**
     * The most questions and guesses that one round poses.
     */
    private static final int QUESTION_LIMIT = 20;
    /**
     * Score lead over every other candidate that makes a guess.
     */
    private static final int CLEAR_LEAD = 4;
    /**
     * Score for a candidate whose answer is yes, by choice: unknown, no, yes, doubtful, probably,
     * irrelevant; a no answer scores the opposite.
     */
    private static final int[] WEIGHTS = {0, -2, 2, -1, 1, 0};
    /**
     * Counts the questions posed in this round, the category question and the guesses included.
     */
    public int attempt;
    private final byte[] thingData;
    private final byte[] questionData;
    private String[] questions;
    private String[] things;
    private String[] names;
    private int[] categories;
    private String[] answers;
    private boolean[] candidates;
    private boolean[] asked;
    private int[] scores;
    /**
     * 3 category question, 4 question, 2 guess, 6 working, 1 guessed right, 0 out of questions,
     * 5 no candidate left.
     */
    private int state;
    private int posed;
    private int choice;
    private int question;
    private int guess;

    public GameBoard(byte[] thingData, byte[] questionData) {
        this.thingData = thingData;
        this.questionData = questionData;
    }

    /**
     * Parses the data in five parts, 0 to 4, in that order.
     */
    public void loadStep(int step) {
        switch (step) {
        case 0:
            questions = lines(questionData);
            break;
        case 1:
            things = lines(thingData);
            names = new String[things.length];
            categories = new int[things.length];
            answers = new String[things.length];
            break;
        case 2:
            for (int i = 0; i < things.length; i++) {
                names[i] = things[i].substring(0, things[i].indexOf(';'));
            }
            break;
        case 3:
            for (int i = 0; i < things.length; i++) {
                int from = things[i].indexOf(';') + 1;
                categories[i] = Integer.parseInt(things[i].substring(from, things[i].indexOf(';', from)));
            }
            break;
        case 4:
            for (int i = 0; i < things.length; i++) {
                answers[i] = things[i].substring(things[i].lastIndexOf(';') + 1);
            }
            candidates = new boolean[things.length];
            scores = new int[things.length];
            asked = new boolean[questions.length];
            break;
        default:
            break;
        }
    }

    private static String[] lines(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        Vector found = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                found.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Starts a round: the category question, every thing a candidate, nothing asked.
     */
    public void reset() {
        attempt = 1;
        state = 3;
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = true;
            scores[i] = 0;
        }
        for (int i = 0; i < asked.length; i++) {
            asked[i] = false;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Takes the player's choice for what was posed; poll then works out the next state.
     */
    public void answer(int choice) {
        this.choice = choice;
        posed = state;
        state = 6;
    }

    public void poll() {
        if (state != 6) {
            return;
        }
        if (posed == 3 && choice != 0) {
            for (int i = 0; i < candidates.length; i++) {
                candidates[i] &= categories[i] == choice;
            }
        } else if (posed == 4) {
            for (int i = 0; i < candidates.length; i++) {
                char a = answers[i].charAt(question);
                scores[i] += a == 'y' ? WEIGHTS[choice] : a == 'n' ? -WEIGHTS[choice] : 0;
            }
        } else if (posed == 2) {
            if (choice == 2) {
                state = 1;
                return;
            }
            candidates[guess] = false;
        }
        int left = 0;
        int leader = -1;
        int runnerUp = Integer.MIN_VALUE;
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i]) {
                left++;
                if (leader < 0 || scores[i] > scores[leader]) {
                    if (leader >= 0) {
                        runnerUp = scores[leader];
                    }
                    leader = i;
                } else {
                    runnerUp = Math.max(runnerUp, scores[i]);
                }
            }
        }
        if (left == 0) {
            state = 5;
            return;
        }
        if (attempt >= QUESTION_LIMIT) {
            state = 0;
            return;
        }
        attempt++;
        question = bestQuestion();
        if (left == 1 || scores[leader] - runnerUp >= CLEAR_LEAD || question < 0) {
            guess = leader;
            state = 2;
        } else {
            asked[question] = true;
            state = 4;
        }
    }

    /**
     * The unasked question whose yes and no answers split the candidates most evenly; -1 when
     * none splits them.
     */
    private int bestQuestion() {
        int best = -1;
        int bestSplit = 0;
        for (int q = 0; q < questions.length; q++) {
            int yes = 0;
            int no = 0;
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i] && !asked[q]) {
                    yes += answers[i].charAt(q) == 'y' ? 1 : 0;
                    no += answers[i].charAt(q) == 'n' ? 1 : 0;
                }
            }
            if (Math.min(yes, no) > bestSplit) {
                bestSplit = Math.min(yes, no);
                best = q;
            }
        }
        return best;
    }

    /**
     * The name of the thing guessed.
     */
    public String getClueText() {
        return names[guess];
    }

    /**
     * The question posed.
     */
    public String getExtraText() {
        return questions[question];
    }
}
