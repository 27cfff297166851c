/*
 * Holds an ensemble of binary decision trees loaded from a URL; subclasses combine the trees'
 * outputs in predict. The constructor peeks at two bytes to pick a binary or a line-based text
 * format, then calls the matching load once per tree until it returns null. Both loaders rebuild
 * each tree from a pre-order listing, using a stack of nodes whose child slots are still open.
 * Inner nodes test one feature and send true to the left; leaves are Float predictions. toBinary
 * writes the same pre-order layout the binary loader reads.
 */
package com.fenrerix.core.ml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Represents a set of decision trees, which produces a real-valued output.
 */
public abstract class RandomForest {

    /**
     * Tags of the binary format: RANDOM_FOREST starts the file, TREE starts each tree, one of the
     * four predicate tags starts each inner node, and PREDICT starts each leaf.
     */
    private static final byte RANDOM_FOREST = (byte)'R';
    private static final byte TREE = (byte)'T';
    private static final byte LESS_OR_EQUAL = (byte)'<';
    private static final byte GREATER = (byte)'>';
    private static final byte IN = (byte)'e';
    private static final byte NOT_IN = (byte)'n';
    private static final byte PREDICT = (byte)'P';
    /**
     * Roots of the loaded trees in input order; after construction there is at least one.
     */
    protected final List<Node> trees = new ArrayList<>();
    private final URL model;

    public RandomForest(final URL model) throws IOException {
        this.model = model;
        // Gzip is detected only from a .gz suffix of the URL, in any letter case, never from the
        // content.
        final boolean gzipped = model.toString().toLowerCase().endsWith(".gz");
        try (final BufferedInputStream in = new BufferedInputStream(gzipped ? new GZIPInputStream(model.openStream()) : model.openStream())) {
            // Resetting after the two reads leaves the header bytes in place, because the binary
            // loader expects to read RANDOM_FOREST itself.
            in.mark(2);
            final int firstByte = in.read();
            final int secondByte = in.read();
            in.reset();
            if (firstByte == RANDOM_FOREST && secondByte == TREE) {
                final DataInputStream reader = new DataInputStream(in);
                Node node;
                // Each call returns the next tree, and returns null once the input ends before any
                // node is read.
                while ((node = load(reader)) != null) {
                    trees.add(node);
                }
            } else {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
                Node node;
                while ((node = load(reader)) != null) {
                    trees.add(node);
                }
            }
        }
        // Input that yields no tree, such as an empty file, ends up here.
        if (trees.isEmpty())
            throw new IOException("Failed to read trees from " + model);
    }

    /**
     * A line starting with Tree ends the current tree and is consumed, so the next call starts at
     * that tree's first node. The RandomForest header makes the loader skip the first tree's
     * heading line. Other lines, such as Else, are ignored, because the stack alone decides left
     * versus right.
     */
    private static Node load(final BufferedReader reader) throws IOException {
        String line;
        final Pattern ifPattern = Pattern.compile("If \\(feature (\\d+) (in|not in|<=|>) (.*)\\)");
        final Pattern predictPattern = Pattern.compile("Predict: (-?\\d+\\.\\d+(E-?\\d+)?)");
        Node root = null;
        final List<Node> stack = new ArrayList<>();

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("RandomForest")) {
                reader.readLine(); // skip tree #0 line
            } else if (line.startsWith("Tree")) {
                break;
            } else if (line.startsWith("If")) {
                final Matcher m = ifPattern.matcher(line);
                // The match result is not checked, so a non-matching line makes group() throw
                // IllegalStateException.
                m.matches();
                final int featureIndex = Integer.parseInt(m.group(1));
                final String operator = m.group(2);
                final String operand = m.group(3);
                final Node predicate;
                if ("<=".equals(operator))
                    predicate = new LessOrEqual(Float.parseFloat(operand), featureIndex);
                else if (">".equals(operator))
                    predicate = new Greater(Float.parseFloat(operand), featureIndex);
                else if ("in".equals(operator))
                    predicate = new In(parseFloatArray(operand), featureIndex);
                else if ("not in".equals(operator))
                    predicate = new NotIn(parseFloatArray(operand), featureIndex);
                else predicate = null;
                root = insert(root, stack, predicate);
            } else if (line.startsWith("Predict")) {
                // Unchecked like the If match. The pattern accepts decimals such as 0.25, -1.0,
                // 1.5E-4 or 1.0E10.
                final Matcher m = predictPattern.matcher(line);
                m.matches();
                // A leaf fills a slot but is not pushed, since it has no children.
                insert(stack, Float.parseFloat(m.group(1)));
            }
        }

        return root;
    }

    /**
     * Node fields are read in the order Node.write produces them: tag, then value or array, then
     * feature index. Java evaluates constructor arguments left to right, so the operand is read
     * before readUnsignedShort. A TREE tag ends the current tree, and so does end of input.
     */
    private static Node load(final DataInput dataInput) throws IOException {
        Node root = null;
        final List<Node> stack = new ArrayList<>();

        while (true) {
            byte c;
            try {
                c = dataInput.readByte();
            } catch (EOFException e) {
                break;
            }
            switch (c) {
                case RANDOM_FOREST:
                    dataInput.readByte(); // skip the marker of the first tree
                    break;
                case TREE:
                    return root;
                case LESS_OR_EQUAL:
                    root = insert(root, stack, new LessOrEqual(dataInput.readFloat(), dataInput.readUnsignedShort()));
                    break;
                case GREATER:
                    root = insert(root, stack, new Greater(dataInput.readFloat(), dataInput.readUnsignedShort()));
                    break;
                case IN:
                    root = insert(root, stack, new In(readFloatArray(dataInput), dataInput.readUnsignedShort()));
                    break;
                case NOT_IN:
                    root = insert(root, stack, new NotIn(readFloatArray(dataInput), dataInput.readUnsignedShort()));
                    break;
                case PREDICT:
                    insert(stack, dataInput.readFloat());
                    break;
                default:
                    // An unknown tag, for example from a misaligned read, aborts loading.
                    throw new IllegalArgumentException();
            }
        }
        return root;
    }

    /**
     * The count is an unsigned 16-bit value, so a set holds at most 65535 values.
     */
    private static float[] readFloatArray(final DataInput input) throws IOException {
        final int size = input.readUnsignedShort();
        final float[] array = new float[size];
        for (int i = 0; i < size; i++)
            array[i] = input.readFloat();
        return array;
    }

    /**
     * The first node of a tree becomes the root. Each later node fills the deepest open slot and
     * is pushed, because its own children follow it. Example: If A, If B, Predict 1, Predict 2,
     * Predict 3 gives A.left = B, B.left = 1, B.right = 2, and then, with B popped, A.right = 3.
     */
    private static Node insert(Node root, final List<Node> stack, final Node node) {
        if (stack.isEmpty())
            root = node;
        else
            insert(stack, node);
        stack.add(node);
        return root;
    }

    /**
     * Nodes with both slots filled are popped until one has a free slot, which is filled left
     * before right. If every node is full, the stack empties and get throws
     * IndexOutOfBoundsException.
     */
    private static void insert(final List<Node> stack, final Object node) {
        Node parent = stack.get(stack.size()-1);
        while (parent.getLeftChild() != null && parent.getRightChild() != null) {
            stack.remove(stack.size() - 1);
            parent = stack.get(stack.size() - 1);
        }
        if (parent.getLeftChild() == null)
            parent.setLeftChild(node);
        else
            parent.setRightChild(node);
    }

    /**
     * Splits on braces and commas, so "{1.0,3.0}" gives [1.0, 3.0] and "{}" gives an empty array;
     * Float.parseFloat tolerates spaces around each token.
     */
    private static float[] parseFloatArray(final String set) {
        final StringTokenizer st = new StringTokenizer(set, "{,}");
        final float[] floats = new float[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            floats[i] = Float.parseFloat(st.nextToken());
            i++;
        }
        return floats;
    }

    /**
     * trees is protected, so subclasses can call Node.eval on each root and combine the leaf
     * values.
     */
    public abstract float predict(final float[] features);

    public String toDebugString() {
        try {
            StringWriter sw = new StringWriter();
            sw.write("RandomForest\n");
            for (int i = 0; i < trees.size(); i++) {
                sw.write("Tree " + i + ":\n");
                print(sw, "", trees.get(i));
            }
            return sw.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Pre-order text output: a node line, its left subtree, an Else line, then its right subtree,
     * each level indented one space more. A null child prints nothing.
     */
    private static void print(final Writer w, final String indent, final Object object) throws IOException {
        if (object instanceof Number) {
            w.write(indent + "Predict: " + object + "\n");
        } else if (object instanceof Node) {
            final Node node = (Node)object;
            w.write(indent + node + "\n");
            print(w, indent +" ", node.getLeftChild());
            w.write(indent + "Else\n");
            print(w, indent + " ", node.getRightChild());
        }
    }

    /**
     * Layout: RANDOM_FOREST, then for each tree a TREE tag followed by its nodes in pre-order,
     * which is the order the binary loader's stack insertion expects.
     */
    public byte[] toBinary() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);
            dataOutput.writeByte(RANDOM_FOREST);
            for (final Node tree : trees) {
                dataOutput.writeByte(TREE);
                print(dataOutput, tree);
            }
            dataOutput.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void print(final DataOutput w, final Object object) throws IOException {
        if (object instanceof Number) {
            w.writeByte(PREDICT);
            w.writeFloat(((Number)object).floatValue());
        } else if (object instanceof Node) {
            final Node node = (Node)object;
            node.write(w);
            print(w, node.getLeftChild());
            print(w, node.getRightChild());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "numTrees=" + trees.size() +
                ",model=" + model +
                '}';
    }

    private interface WritablePredicate extends Predicate<Float> {
        public void write(final DataOutput out) throws IOException;
    }

    /**
     * Each child is either another Node or a leaf value; the loaders store leaves as Float.
     */
    protected static abstract class Node implements Predicate<Float> {
        private final int featureIndex;
        private Object leftChild;
        private Object rightChild;

        public Node(final int featureIndex) {
            this.featureIndex = featureIndex;
        }

        public void setLeftChild(final Object leftChild) {
            this.leftChild = leftChild;
        }

        public void setRightChild(final Object rightChild) {
            this.rightChild = rightChild;
        }

        public Object getLeftChild() {
            return leftChild;
        }

        public Object getRightChild() {
            return rightChild;
        }

        /**
         * Walks iteratively until it reaches a child that is not a Node, and returns it; a missing
         * child ends the walk with null. Example: LessOrEqual with value 0.5 on feature 2 and
         * features[2] = 0.3 goes left. features must cover every featureIndex on the path, or an
         * ArrayIndexOutOfBoundsException is thrown.
         */
        public Object eval(final float[] features) {
            Object result = this;
            do {
                final Node node = (Node)result;
                result = node.test(features[node.featureIndex]) ? node.leftChild : node.rightChild;
            } while (result instanceof Node);
            return result;
        }

        protected String toString(final String predicate) {
            return "If (feature " + featureIndex + " " + predicate + ")";
        }

        protected abstract void writePredicate(final DataOutput out) throws IOException;

        /**
         * The feature index comes last, matching the binary loader, and writeShort keeps only its
         * low 16 bits.
         */
        public void write(final DataOutput out) throws IOException {
            writePredicate(out);
            out.writeShort(featureIndex);
        }
    }

    private static class LessOrEqual extends Node {

        private final float value;

        public LessOrEqual(final float value, final int featureIndex) {
            super(featureIndex);
            this.value = value;
        }

        @Override
        public boolean test(final Float f) {
            return f <= value;
        }

        @Override
        public String toString() {
            return toString("<= " + value);
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(LESS_OR_EQUAL);
            out.writeFloat(value);
        }
    }

    private static class Greater extends Node {

        private final float value;

        public Greater(final float value, final int featureIndex) {
            super(featureIndex);
            this.value = value;
        }

        @Override
        public boolean test(final Float f) {
            return  f > value;
        }

        @Override
        public String toString() {
            return toString("> " + value);
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(GREATER);
            out.writeFloat(value);
        }

    }

    private static class In extends Node {
        private final float[] array;

        public In(final float[] array, final int featureIndex) {
            super(featureIndex);
            this.array = array;
        }

        /**
         * Uses exact float equality, so an empty set never matches.
         */
        @Override
        public boolean test(final Float f) {
            for (float v : array)
                if (v == f)
                    return true;
            return false;
        }

        @Override
        public String toString() {
            return toString("in " + Arrays.toString(array));
        }
        
        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(IN);
            out.writeShort(array.length);
            for (float f : array)
                out.writeFloat(f);
        }

    }

    private static class NotIn extends Node {
        private final float[] array;

        public NotIn(final float[] array, final int featureIndex) {
            super(featureIndex);
            this.array = array;
        }

        /**
         * True unless an exactly equal value is found, so an empty set always matches.
         */
        @Override
        public boolean test(final Float f) {
            for (float v : array)
                if (v == f)
                    return false;
            return true;
        }

        @Override
        public String toString() {
            return toString("not in " + Arrays.toString(array));
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(NOT_IN);
            out.writeShort(array.length);
            for (float f : array)
                out.writeFloat(f);
        }
    }
}
