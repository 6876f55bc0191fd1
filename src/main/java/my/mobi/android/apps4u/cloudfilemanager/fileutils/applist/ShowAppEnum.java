package my.mobi.android.apps4u.cloudfilemanager.fileutils.applist;

//show up the apps base on User's requests 
public enum ShowAppEnum {

	// all the install application
	ALL,
	// just show the running apps
	RUNNING_APPS,
	// just show the running service
	RUNNING_SERVICES,
	// just show apks on the SDCARD
	ONSDCARD;

}
