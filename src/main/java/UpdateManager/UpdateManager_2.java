package UpdateManager;

public class UpdateManager_2 {

}
