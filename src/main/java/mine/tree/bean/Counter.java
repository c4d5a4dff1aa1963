/*
 * Mutable int counter that starts at a given value and only increases by one per call.
 */
package mine.tree.bean;

public  class Counter
{
    private int counter;

    public Counter(int initValue)
    {
        counter = initValue;
    }

    public void increase()
    {
        counter++;
    }

    public int getValue()
    {
        return counter;
    }
}
