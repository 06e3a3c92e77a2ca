/**
 * Lets a canvas be handed the GameManager that receives its events.
 */
interface SettableDelegate
{
	void setDelegate(GameManager delegate);
}
