/*
 * Forwards two queries to the shared Application instance and returns its integer results
 * unchanged.
 */
import com.jalrorel.game.Application;

public class Andr6Perm
{
	public int getNeedWhile() {
		return Application.instance.getNeedWhile();
	}
	public int isConnectingToInternet(){
		return Application.instance.isConnectingToInternet();
	}
}
