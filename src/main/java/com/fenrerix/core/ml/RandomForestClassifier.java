package com.fenrerix.core.ml;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Random forest whose trees each vote for a class.
 */
public class RandomForestClassifier extends RandomForest {

    public RandomForestClassifier(final URL model) throws IOException {
        super(model);
    }

    /**
     * The class that most trees vote for; of tied classes, the lowest.
     */
    @Override
    public float predict(final float[] features) {
        return Collections.max(voteDistribution(features).entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /**
     * Each class that a tree votes for, in ascending order, mapped to the share of the trees that
     * vote for it.
     */
    public SortedMap<Float, Float> voteDistribution(final float[] features) {
        final SortedMap<Float, Float> votes = new TreeMap<>();
        for (final Node tree : trees)
            votes.merge(((Number) tree.eval(features)).floatValue(), 1f / trees.size(), Float::sum);
        return votes;
    }
}
