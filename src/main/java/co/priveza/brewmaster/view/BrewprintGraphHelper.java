/*
 * Smooths weight readings and scores a recorded brew against a second weight list, with only
 * static methods and no shared state. recalculateWeightArray prepends a zero and flattens
 * one-sample spikes, and it can optionally hold dips at the previous level. calculateScore runs
 * that smoothing again on the recalculated list and cuts it into twelve weight thresholds, each
 * with a time gap. It then times how the original list reaches each threshold, and folds those
 * timing errors plus the final-weight and total-time gaps into a score from 0 to 100.
 */
package co.priveza.brewmaster.view;

import co.priveza.brewmaster.model.entity.BrewPrint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BrewprintGraphHelper {

    /**
     * For two or more readings, exactly one value is appended per reading after the leading 0, so
     * the output is one longer than the input; empty or single-reading input returns just [0].
     */
    public static ArrayList<Double> recalculateWeightArray(List<Double> originWeightArray, boolean shouldSkipSmallDrop) {
        ArrayList<Double> newWeightArray = new ArrayList<>();
        newWeightArray.add(0d);

        if(originWeightArray.size() == 1) return newWeightArray;
        if(originWeightArray.size() > 1) {
            double newValue;
            double currentValue = 0;
            double lastValue = 0;
            double secondLastValue = 0;

            for(int i = 0; i < originWeightArray.size(); i++) {
                currentValue = originWeightArray.get(i).doubleValue();
                // Until the output holds two values, lastValue and secondLastValue keep their
                // earlier values, which start at 0.
                if(newWeightArray.size() > 1) {
                    lastValue = newWeightArray.get(newWeightArray.size() - 1);
                    secondLastValue = newWeightArray.get(newWeightArray.size() - 2);
                }
                // A spike is a last output value more than 3.5 above both its predecessor and the
                // new reading, and it is replaced by their average. Example: output [0, 10, 20]
                // and reading 12 give gaps of 8 and 10, so 20 becomes (10+12)/2 = 11, and 12 is
                // appended after it.
                if(i > 1) {
                    if(lastValue > currentValue && lastValue > secondLastValue &&
                            lastValue - currentValue > 3.5 && lastValue - secondLastValue > 3.5)  {
                        newWeightArray.remove(newWeightArray.size() - 1);
                        newValue = (secondLastValue + currentValue) / 2.0f;
                        newWeightArray.add(newValue);
                    }
                }


                // With shouldSkipSmallDrop, a lower reading repeats the previous output value, so
                // small dips do not show.
                if(shouldSkipSmallDrop) {
                    if(newWeightArray.size() > 0) {
                        if (newWeightArray.get(newWeightArray.size() - 1).doubleValue() > currentValue) {
                            newWeightArray.add(newWeightArray.get(newWeightArray.size() - 1));
                        } else {
                            newWeightArray.add(currentValue);
                        }
                    }
                } else {
                    newWeightArray.add(currentValue);
                }
            }
        }

        return newWeightArray;
    }

    /**
     * Returns 0 when either list is null or empty, or when the recalculated list does not yield
     * exactly twelve thresholds.
     */
    public static double calculateScore(BrewPrint brewPrint, List<Double> originWeightArray, List<Double> recalculateWeightArray) throws JSONException {
        if(originWeightArray == null || originWeightArray.size() <= 0) return 0d;
        if(recalculateWeightArray == null || recalculateWeightArray.size() <= 0) return 0d;

        double[] thresholdScoreWeights = new double[]{ // score weight of each threshold
                0.25d, 0.25d, 0.125d, 0.125d, 0.0333d,
                0.0333d, 0.0333d, 0.03d, 0.03d, 0.03d,
                0.03d, 0.03d, 0.0d
        };

        //local parameters
        ArrayList<Double> localRecalculateArray = recalculateWeightArray(recalculateWeightArray, true);
        double userInputBeanWeight = brewPrint.getBeanWeight();
        double originWeightLastWeight = originWeightArray.get(originWeightArray.size() - 1).doubleValue();
        double recalculateLastWeight = recalculateWeightArray.get(recalculateWeightArray.size() - 1).doubleValue();
        // Thresholds after the first two are spaced a tenth of the recalculated final weight minus
        // twice the bean weight. Example: final 300 and bean 15 give (300−30)/10 = 27, so
        // thresholds fall at 15, 30 and then every 27 up to 300 when readings land on them
        // exactly.
        double userWeightThreshold = (recalculateLastWeight - (2 * userInputBeanWeight)) / 10d;
        // Both lists are treated as samples spaced 0.2 apart in time.
        double localRecalculateTotalTime = localRecalculateArray.size() * 0.2d;
        double originTotalTime = originWeightArray.size() * 0.2d;
        double lastWeightForCalculate = 0d;
        int thresholdIndex = 0;
        double theLastTime = 0d;
        double finalScore = 0d;

        ArrayList<Map<String, Double>> userWeightThresholdArray = new ArrayList<>();
        ArrayList<Double> thresholdScores = new ArrayList<>();

        // The first two thresholds fall at the first reading at least the bean weight above the
        // previous threshold, and later ones at least userWeightThreshold above it. Each item
        // records the weight reached, its time and the gap since the previous threshold.
        for(int i = 0; i < localRecalculateArray.size(); i++) {
            double currentTime = i * 0.2d;
            BigDecimal currentWeight = BigDecimal.valueOf(localRecalculateArray.get(i).doubleValue());
            // BigDecimal.valueOf uses the double's shortest decimal form, so a gap such as 0.6 −
            // 0.4 comes out as 0.2 rather than 0.19999999999999996.
            BigDecimal newWeight = currentWeight.subtract(BigDecimal.valueOf(lastWeightForCalculate));
            if(userWeightThresholdArray.size() == 0) {
                if(newWeight.doubleValue() >= userInputBeanWeight) {
                    userWeightThresholdArray.add(createWeightThresholdItem(currentWeight.doubleValue(), currentTime, BigDecimal.valueOf(currentTime).subtract(BigDecimal.valueOf(theLastTime)).doubleValue()));
                    theLastTime = currentTime;
                    // Adding the gap moves the baseline to the current weight. Any overshoot
                    // therefore carries into later thresholds, which can leave only eleven found.
                    lastWeightForCalculate += newWeight.doubleValue();
                }
            } else if(userWeightThresholdArray.size() == 1) {
                if(newWeight.doubleValue() >= userInputBeanWeight) {
                    userWeightThresholdArray.add(createWeightThresholdItem(currentWeight.doubleValue(), currentTime, BigDecimal.valueOf(currentTime).subtract(BigDecimal.valueOf(theLastTime)).doubleValue()));
                    theLastTime = currentTime;
                    lastWeightForCalculate += newWeight.doubleValue();
                }
            } else {
                if(newWeight.doubleValue() >= userWeightThreshold) {
                    userWeightThresholdArray.add(createWeightThresholdItem(currentWeight.doubleValue(), currentTime, BigDecimal.valueOf(currentTime).subtract(BigDecimal.valueOf(theLastTime)).doubleValue()));
                    theLastTime = currentTime;
                    lastWeightForCalculate += newWeight.doubleValue();
                }
            }
        }

        // With only eleven found, the last smoothed reading and the end of the list close the
        // twelfth threshold.
        if(userWeightThresholdArray.size() == 11) {
            userWeightThresholdArray.add(createWeightThresholdItem(localRecalculateArray.get(localRecalculateArray.size() - 1).doubleValue(), localRecalculateTotalTime, localRecalculateTotalTime - theLastTime));
        }

        // Any other count, fewer or more than twelve, gives a score of 0.
        if(userWeightThresholdArray.size() == 12) {
            Map<String, Double> nowThreshold = userWeightThresholdArray.get(0);
            double nextThresholdWeight = nowThreshold.get("weight");
            double nextThresholdTimeDiff = nowThreshold.get("timeDiff");
            double nextThresholdTime = nowThreshold.get("time");

            double calculatedLastTimePoint = 0d;
            double scoreSum = 0d;

            // Each time the original list reaches the next threshold weight, the time since the
            // previous hit is compared with that threshold's gap. The term |gap − actual| / gap,
            // capped at 1, times the threshold's weight and 100, is a deduction. Example: weight
            // 0.25, gap 4 and actual 5 give 0.25 and a deduction of 6.25.
            for(int i = 0; i < originWeightArray.size(); i++) {
                double currentWeight = originWeightArray.get(i).doubleValue();
                double sampleTime = i * 0.2d;
                if(currentWeight >= nextThresholdWeight) {
                    double currentDiffTimePoint = sampleTime - calculatedLastTimePoint;
                    double singleScore;
                    double rate = Math.abs(nextThresholdTimeDiff - currentDiffTimePoint) / nextThresholdTimeDiff;
                    if(rate >= 1) {
                        singleScore = thresholdScoreWeights[thresholdIndex] * 100 * 1;
                    } else {
                        singleScore = thresholdScoreWeights[thresholdIndex] * 100 * rate;
                    }

                    thresholdScores.add(singleScore);
                    scoreSum += singleScore;
                    thresholdIndex++;
                    // The loop stops after the twelfth hit; thresholds the original list never
                    // reaches add nothing to scoreSum.
                    if(thresholdIndex == 12) break;
                    nowThreshold = userWeightThresholdArray.get(thresholdIndex);
                    nextThresholdWeight = nowThreshold.get("weight");
                    nextThresholdTimeDiff = nowThreshold.get("timeDiff");
                    nextThresholdTime = nowThreshold.get("time");

                    //finish one threshold calculate
                    calculatedLastTimePoint = sampleTime;
                }
            }

            // With eleven hits, the twelfth gap is measured from the last hit to the end of the
            // original list.
            if(thresholdScores.size() == 11) {
                double nowTimePoint = (originWeightArray.size() * 0.2d) - calculatedLastTimePoint;
                double rate = Math.abs(nextThresholdTimeDiff - nowTimePoint) / nextThresholdTimeDiff;
                if(rate >= 1) {
                    rate = 1;
                }
                double singleScore = thresholdScoreWeights[thresholdIndex] * 100 * rate;
                scoreSum += singleScore;
                thresholdScores.add(singleScore);
            }

            double waterDiff = Math.abs(recalculateLastWeight - originWeightLastWeight);
            double timeDiff = originTotalTime - localRecalculateTotalTime;

            double fullScore = 100;
            // Half of scoreSum is subtracted, plus a quarter each of the final-weight and
            // total-time gaps. The twelve weights read sum to about 1, so timing alone costs at
            // most about 50. Example: scoreSum 20, weight gap 8 and time gap 4 give 100 − 10 − 2 −
            // 1 = 87.
            finalScore = fullScore - (scoreSum * 0.5) - (waterDiff * 0.25) - (Math.abs(timeDiff) * 0.25);
            if(finalScore > 100) finalScore = 100;
            if(finalScore < 0) finalScore = 0;
        }else {
            finalScore = 0;
        }
        return finalScore;
    }

    /**
     * The keys must match the "weight", "time" and "timeDiff" lookups in calculateScore.
     */
    private static Map<String, Double> createWeightThresholdItem(double weight, double time, double timeDiff) {
        Map<String, Double> item = new HashMap<>();
        item.put("weight", weight);
        item.put("time", time);
        item.put("timeDiff", timeDiff);
        return item;
    }
}
