public interface GameCallbacks
{
	public void update(); 
	public void onShow(); 
	public void onHide(); 
	public void onDestroy();
	public void onKeyPressed(int keyCode); 
	public void onKeyReleased(int keyCode); 
	public void render(SpriteRenderer instance); 
}
