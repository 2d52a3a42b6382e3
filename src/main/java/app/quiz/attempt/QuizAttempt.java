/*
 * Holds one candidate's run through a quiz: the ordered question ids, stored answers, flags,
 * manual scores, timer counters and grading results. It serves as a QuestionNavigator by moving a
 * cursor, currentIndex, over questionIds and resolving each id through questionMap. questionMap is
 * transient and never filled here, so it must be set before navigation, grading or section reports
 * run. gradeAttempt evaluates each answer, records a per-id result in correctness, then derives
 * correctCount, percent and passed. The section report methods later read that correctness map.
 */
package app.quiz.attempt;

import app.ui.QuestionNavigator;
import app.model.Question;
import app.model.FillInPart;
import app.model.Author;
import app.model.QuestionBank;
import app.model.Section;
import app.model.AnswerPart;
import app.model.EssayPart;
import app.model.TestEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An attempt at a quiz. questionIds - the ids of the questions selected
 * for this attempt, in the order they are to be asked in the attempt.
 * answers - map containing answers for each question.
 * The key is the question id; for multi-response questions the value
 * is a boolean[][] matrix.
 * scores - map containing user entered scores on questions. Some
 * question types have to be graded manually by the invigilator.
 * The key is the question id. Doesn't have to be populated for all questions.
 * The value is an Integer[] of scores.
 */
public class QuizAttempt implements QuestionNavigator {
    
    // State is read and changed through the synchronized accessors / mutators.
    private volatile String attemptId;
    private volatile String quizName;
    private volatile String candidateName;
    /**
     * Copied from the quiz's isShownoc flag in the constructor; unlike most fields it is neither
     * private nor volatile.
     */
    boolean showNoc;
    private volatile boolean finished;
    /**
     * Written only by gradeAttempt and setPassed; getStatus reads it only once finished is true.
     */
    volatile boolean passed;
    /**
     * Seconds for the whole attempt. With 30 seconds per question and 20 questions it is 600; if
     * 120 seconds remain at grading, timeUsed becomes 480.
     */
    private volatile int totalTime;
    private volatile int timeRemaining;
    private volatile int timeUsed;
    /**
     * Overwritten by gradeAttempt with the number of non-null answers; countAnswered computes its
     * own figure and does not read this field.
     */
    private volatile int answeredCount;
    private volatile int percent;
    private volatile int correctCount;
    private volatile double passPercent;
    private volatile String questionIds[];
    private volatile Date startTime;
    private volatile Date endTime;
    private volatile int currentIndex;
    /**
     * Keyed by question id. Multi-response answers are boolean[][] matrices whose first column
     * marks a chosen option; any other non-null value counts as an answer.
     */
    private volatile HashMap answers = new HashMap();
    /**
     * Both this map and correctness are read by comparing the value's string form with "true", so
     * a Boolean true or the String "true" both count. A missing key becomes "null" and reads as
     * false.
     */
    private volatile HashMap flags = new HashMap();
    private volatile HashMap correctness = new HashMap();
    private volatile Date created = new Date();
    /**
     * Maps question id to Question. Because it is transient, it does not survive serialization and
     * must be supplied again before the navigator or grading methods use it.
     */
    public  transient volatile HashMap questionMap;
    private transient volatile boolean loaded;
    private transient volatile TestEnvironment quiz;
    /**
     * Manual marks keyed by question id, each an Integer[]; questions without an entry yield null
     * from getScore.
     */
    private volatile HashMap scores = new HashMap();
    
    /**
     * Create an attempt of the given quiz by the given candidate.
     *
     * @param questionIds ids of the questions to be asked, in order
     */
    public QuizAttempt(String attemptId, TestEnvironment quiz, Author cand,
                      String questionIds[]) {
        this.attemptId = attemptId;
        // A null candidate gives an empty name rather than failing.
        this.candidateName = (cand == null ? "" : cand.getName());
        this.quizName = quiz.getName();
        this.quiz = quiz;
        this.showNoc = quiz.isShownoc();
        this.questionIds = questionIds;
        // timeRemaining is not set here and stays 0 until setTimeRemaining is called.
        this.totalTime = quiz.getSecsperq() * questionIds.length;
        this.passPercent = quiz.getPasspercent();
    }
    
    /**
     * Leaves questionIds null; getItemCount, getQuestionCount, countAnswered and gradeAttempt then
     * return 0 or an empty list.
     */
    public QuizAttempt() {
        ;
    }
    
    public synchronized boolean isShowNoc() {return showNoc;}
    public synchronized void setShowNoc(boolean b) {showNoc = b;}
    
    public synchronized boolean isFinished() {return finished;}

    public synchronized Object getAnswer(String qid) {
        return answers.get(qid);
    }
    
    public synchronized boolean isFlagged(String qid) {
        return "true".equals("" + flags.get(qid));
    }
    
    public synchronized boolean isCorrect(String qid) {
        return "true".equals("" + correctness.get(qid));
    }
    
    public synchronized String getAttemptId() {return attemptId;}
    
    public synchronized void setAttemptId(String attemptId) {
        this.attemptId = attemptId;
    }
    
    public synchronized String getStatus() {
        // Three outcomes. A finished attempt with 16 of 20 correct at 80% gives "Passed - 80%
        // 16/20". A null startTime gives "Not yet started". Otherwise, with 5 answered and 300
        // seconds left, it gives "Incomplete. Attempted : 5/20 Time Remaining : 300".
        return finished ? (passed ? "Passed - " : "Failed - ") 
                               + percent + "% " 
                               + correctCount + "/" 
                               + getQuestionCount() :                               
                         startTime == null ? "Not yet started" :
                         "Incomplete. Attempted : " 
                        + countAnswered() + "/" + getQuestionCount()
                        + " Time Remaining : " + getTimeRemaining();
    }
    
    public synchronized String getQuizName() {return quizName;}
    public synchronized void setQuizName(String quizName) {
        this.quizName = quizName;
    }
    public synchronized String getCandidateName() {return candidateName;}
    public synchronized void setCandidateName(String candidateName) {
        this.candidateName = candidateName;
    }
    
    
    @Override
    public synchronized Object next() {
        // The cursor moves only when another id exists. With 3 ids and index 2, this returns null
        // and leaves the index at 2. Otherwise the pre-increment moves the cursor before the
        // lookup.
        if (questionIds.length <= (currentIndex + 1)) {
            return null;
        }
        return questionMap.get(questionIds[++currentIndex]);
    }
    
    @Override
    public synchronized Object previous() {
        // At index 0 nothing changes; otherwise the cursor steps back first and the new current
        // question is returned.
        if (currentIndex == 0) {
            return null;
        }
        return questionMap.get(questionIds[--currentIndex]);
    }
    
    @Override
    public synchronized boolean hasNext() {
        return questionIds.length > (currentIndex + 1);
    }
    
    @Override
    public synchronized boolean hasPrevious() {
        return currentIndex != 0;
    }
    
    @Override
    public synchronized Object getItemAt(int index) {
        // Indices at or past the end return null; the cursor is not moved.
        if (questionIds.length <= index) {
            return null;
        }
        return questionMap.get(questionIds[index]);
    }

    /**
     * Stored without a range check, yet getSelectedItem and getCurrentQuestionId index questionIds
     * with it directly, so it must lie within 0 to length minus 1.
     */
    public synchronized void setCurrentIndex(int i) {
        this.currentIndex = i;
    }
    
    @Override
    public synchronized int indexOfItem(Object q) {
        // The argument must be a Question. Ids are matched by string equality, giving the first
        // matching position, or -1 if the id is absent.
        String qid = ((Question) q).getQid();
        for (int i = 0; i < questionIds.length; i++) {
            if (qid.equals(questionIds[i])) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public synchronized int getItemCount() {
        if (questionIds == null) {
            return 0;
        }
        return questionIds.length;
    }
    
    @Override
    public synchronized Object getSelectedItem() {
        return questionMap.get(questionIds[currentIndex]);
    }
    
    public synchronized String getCurrentQuestionId() {
        return questionIds[currentIndex];
    }
    
    @Override
    public synchronized int getIndex() {return currentIndex;}
    
    public synchronized int getTimeRemaining() {
        return timeRemaining;
    }
    
    public synchronized void setTimeRemaining(int secs) {
        this.timeRemaining = secs;
    }
    
    /**
     * Decrement remaining time by one second.
     * @return new value for remaining time.
     */
    public synchronized int tickTimeRemaining() {
        // Pre-decrement returns the new value. Nothing here stops it going below zero, so callers
        // decide when time is up.
        return --timeRemaining;
    }
    
    public synchronized Date getStartTime() {return startTime;}
    public synchronized void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
    public synchronized int getCurrentIndex() {return currentIndex;}
    public synchronized String[] getQuestionIds() {return questionIds;}
    public synchronized void setQuestionIds(String[] questionIds) {
        this.questionIds = questionIds;
    }
    public synchronized HashMap getAnswers() {return answers;}
    public synchronized void setAnswers(HashMap answers) {
        this.answers = answers;
    }
    
    public synchronized int countAnswered() {
        if (questionIds == null) {
            return 0;
        }
        int answered = 0;
        // Iterates only the selected ids, so answers stored for other ids are ignored.
        for (String qid : questionIds) {
            Object obj = answers.get(qid);
            if (obj != null) {
                // A matrix counts only when some row's first cell is true: {{false},{true}} is
                // answered, {{false},{false}} is not.
                if (obj instanceof boolean[][]) {
                    boolean[][] ba = ((boolean[][]) obj);
                    int count = 0;
                    for (boolean[] row : ba) {
                        if (row[0]) {
                            count++;
                        }
                    }
                    if (count > 0) {
                        answered++;
                    }
                } else {
                    answered++;
                }
            }
        }
        return answered;
    }
    
    public synchronized void setAnsweredCount(int answeredCount) {
        this.answeredCount = answeredCount;
    }
    public synchronized int getTimeUsed() {return timeUsed;}
    public synchronized void setTimeUsed(int timeUsed) {
        this.timeUsed = timeUsed;
    }
    public synchronized int getTotalTime() {return totalTime;}
    public synchronized void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }
    public synchronized Date getEndTime() {return endTime;}
    public synchronized void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
    public synchronized boolean isPassed() {return passed;}
    public synchronized void setPassed(boolean passed) {
        this.passed = passed;
    }
    public synchronized int getPercent() {return percent;}
    public synchronized void setPercent(int percent) {
        this.percent = percent;
    }
    public synchronized int getCorrectCount() {return correctCount;}
    public synchronized void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }
    public synchronized int getQuestionCount() {
        return questionIds == null ? 0 : questionIds.length;
    }
    
    /**
     *  Grades the attempt by checking each question for correctness.
     * @return list of ids of incorrect questions for display.
     */
    public synchronized ArrayList gradeAttempt() {
        ArrayList incorrect = new ArrayList();
        if (questionIds == null) {
            return incorrect;
        }
        // The attempt is marked finished before evaluation, and the counters are reset so grading
        // again recomputes them from scratch.
        finished = true;
        correctCount = 0;
        answeredCount = 0;
        timeUsed = totalTime - timeRemaining;
        for (String qid : questionIds) {
            Object obj = answers.get(qid);
            // Unanswered questions are recorded as incorrect but are not added to the returned
            // list. The list holds only answered questions judged wrong.
            if (obj == null) {
                correctness.put(qid , false);
            } else {
                answeredCount++;
                Question q = (Question) questionMap.get(qid);
                if (q != null) {
                    // The manual score, possibly null, is passed to Question.evaluate along with
                    // the question's specific part and the answer.
                    Integer sc[] = getScore(q.getQid());
                    boolean correct = 
                    Question.evaluate(q.getSpecificPart(), obj, sc);
                    correctness.put(qid, correct);
                    if (correct) {
                        correctCount++;
                    } else {
                        incorrect.add(q.getQid());
                    }
                } else {
                    // An answered id missing from questionMap counts as incorrect but does not
                    // appear in the returned list.
                    correctness.put(qid, false);
                }
            }
        }
        if (questionIds.length > 0) {
            // Rounded, not truncated: 7 of 9 gives 77.78, stored as 78. With no questions, percent
            // keeps its previous value.
            percent = (int) Math.round((100.00 * correctCount) / questionIds.length);
        }
        // The int percent is compared against a double threshold; a new grade below it clears passed.
        if (percent >= passPercent) {
            passed = true;
        } else {
            passed = false;
        }
        return incorrect;
    }
    
    /**
     * Runs the same evaluation as gradeAttempt for one id, but leaves correctness, the counters
     * and finished untouched.
     */
    public synchronized boolean evaluateAnswer(String qid) {
        Object obj = answers.get(qid);
        if (obj == null) {
            return false;
        } else {
            Question q = (Question) questionMap.get(qid);
            if (q != null) {
                Integer sc[] = getScore(q.getQid());
                return 
                    Question.evaluate(q.getSpecificPart(), obj, sc);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Some question types have to be graded by the examiner.
     */
    public boolean isManuallyMarked(String qid) {
        // True for essay and fill-in parts. The id must be present in questionMap.
        Question q = (Question) questionMap.get(qid);
        return q.getSpecificPart() instanceof EssayPart ||
               q.getSpecificPart() instanceof FillInPart;
    }
    
    /**
     * Return number of options in MCQ, or else 0.
     */
    public int getOptionCount(String qid) {
        // Options are counted only for AnswerPart questions with a non-null option list; other
        // types give 0.
        Question q = (Question) questionMap.get(qid);
        if (q.getSpecificPart() instanceof AnswerPart) {
            AnswerPart mcqs = (AnswerPart) q.getSpecificPart();
            if (mcqs.getOptions() != null) {
                return mcqs.getOptions().size();
            }
        }
        return 0;
    }
    
    public synchronized double getPassPercent() {return passPercent;}
    public synchronized void setPassPercent(double passPercent) {
        this.passPercent = passPercent;
    }
    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }
    public synchronized HashMap getCorrectness() {return correctness;}
    public synchronized void setCorrectness(HashMap correctness) {
        this.correctness = correctness;
    }
    public synchronized Date getCreated() {return created;}
    public synchronized void setCreated(Date created) {this.created = created;}
    
    
    /**
     * Returns a map with section wise percentage obtained.
     */
    public synchronized Map getSectionPercentages(QuestionBank quizBank) {
        
        // Each question is credited to the first section the bank returns for it, or to
        // "Miscellaneous" if it has none. Correctness comes from gradeAttempt, so before grading
        // every section reads 0.
        HashMap selectedCountMap = new HashMap();   // count of correct questions
        HashMap totalCountMap = new HashMap();      // total questions selected
        
        for (String qid: questionIds) {
            String secName = "Miscellaneous";
            ArrayList secList = quizBank.getSectionsForQuestion(
                            (Question) questionMap.get(qid));
            if (secList != null && secList.size() > 0) {
                secName = ((Section) secList.get(0)).getName();
            }
            incrementCount(totalCountMap, secName);
            if (isCorrect(qid)) {
                incrementCount(selectedCountMap, secName);
            }
        }
        // A TreeMap, so entries come out sorted by section name.
        Map percentMap = new TreeMap();
        Set keys = totalCountMap.keySet();
        for (Iterator it =  keys.iterator(); it.hasNext();) {
            Object secName = it.next();
            if (selectedCountMap.get(secName) != null) {
                // Integer division truncates: 2 correct of 3 gives 66, not 67.
                percentMap.put(secName, (((Integer)
                    selectedCountMap.get(secName)).intValue() * 100) /
                  ((Integer) totalCountMap.get(secName)).intValue());
            } else {
                // A section with no correct answers has no entry in selectedCountMap, so it is
                // given 0 here.
                percentMap.put(secName, 0);
            }
        }
        return percentMap;
    }
    
    // Maps wth section names as keys and Integer[] as values.
    // Returns scores scored and missed for each section.
    public synchronized Map getSectionScores(QuestionBank quizBank) {
        // Grouping matches getSectionPercentages. Each value is {correct, missed}, so 2 correct of
        // 3 gives {2, 1}.
        HashMap selectedCountMap = new HashMap();
        HashMap totalCountMap = new HashMap();
        for (String qid: questionIds) {
            String secName = "Miscellaneous";
            ArrayList secList = quizBank.getSectionsForQuestion(
                            (Question) questionMap.get(qid));
            if (secList != null && secList.size() > 0) {
                secName = ((Section) secList.get(0)).getName();
            }
            incrementCount(totalCountMap, secName);
            if (isCorrect(qid)) {
                incrementCount(selectedCountMap, secName);
            }
        }
        Map scoreMap = new TreeMap();
        Set keys = totalCountMap.keySet();
        for (Iterator it =  keys.iterator(); it.hasNext();) {
            Object secName = it.next();
            if (selectedCountMap.get(secName) != null) {
                scoreMap.put(secName, new Integer[] {
                        (Integer) selectedCountMap.get(secName),
            (Integer) totalCountMap.get(secName) -
            (Integer) selectedCountMap.get(secName)});
            } else {
                 // A section with nothing correct reports 0 scored and its full question count
                 // missed.
                 scoreMap.put(secName, new Integer[] {0, 
                   (Integer) totalCountMap.get(secName)});
            }
        }
        return scoreMap;
    }
    
    // Returns number of Qs in each section and how many 
    // of them were correctly answered.
    // Maps wth section ids as keys and int[] as values.
    public synchronized Map getSectionCounts(QuestionBank quizBank) {
        // Keyed by the first section's Integer id, with 0 used when a question has no section.
        // Each value is {correct, total}. Because it is a HashMap, key order is not sorted.
        Map countMap = new HashMap();
        for (String qid: questionIds) {
            Integer secId = 0;
            ArrayList secList = quizBank.getSectionsForQuestion(
                            (Question) questionMap.get(qid));
            if (secList != null && secList.size() > 0) {
                secId = ((Section) secList.get(0)).getId();
            }
            int[] counts = (int[]) countMap.get(secId);
            if (counts == null) {
                // A new pair is created and stored the first time a section id is seen, so later
                // questions in that section update the same array in place.
                counts = new int[2];
                counts[0] = 0;
                counts[1] = 0;
                countMap.put(secId, counts);
            }
            counts[1]++;
            if (isCorrect(qid)) {
                counts[0]++;
            }
        }
        return countMap;
    }
    
    /**
     * Starts a key at 1 when absent and adds 1 otherwise, using autoboxed Integers.
     */
    private synchronized void incrementCount(HashMap map, String key) {
        Integer count = (Integer) map.get(key);
        if (count == null) {
            map.put(key, 1);
        } else {
            map.put(key, count + 1);
        }
    }
    
    public synchronized HashMap getScores() {return scores;}
    
    public synchronized Integer[]getScore(String qid) {
        return (Integer[]) scores.get(qid);
    }
    
    public synchronized void setScores(HashMap scores) {this.scores = scores;}
    
    public synchronized boolean isLoaded() {return loaded;}
    public synchronized void setLoaded(boolean loaded) {this.loaded = loaded;}
    
    public synchronized TestEnvironment getQuiz() {return quiz;}
    public synchronized void setQuiz(TestEnvironment quiz) {this.quiz = quiz;}
    
    /**
     * Returns status of answer to a question.
     */
    public Question.AnswerStatus getAnswerStatus(String qid) {
        // An unknown id, or a question with no specific part, reports NOT_ANSWERED. Otherwise the
        // status is decided by Question.getAnswerStatus from the stored answer and any manual
        // score.
        Question question = (Question) questionMap.get(qid);
        if (question == null || question.getSpecificPart() == null) {
            return Question.AnswerStatus.NOT_ANSWERED;
        }
        return Question
               .getAnswerStatus(question.getSpecificPart(), 
               getAnswer(qid), getScore(qid));
    }
}
