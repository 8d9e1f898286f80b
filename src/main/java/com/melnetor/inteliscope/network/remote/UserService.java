/*
 * Declares the account endpoints as Retrofit calls. Each one posts a Gson-serialized request body
 * and hands the parsed reply, or the failure, to its Callback asynchronously.
 */
package com.melnetor.inteliscope.network.remote;

import com.melnetor.inteliscope.network.remote.data.AuthTokenResponse;
import com.melnetor.inteliscope.network.remote.data.CheckRequest;
import com.melnetor.inteliscope.network.remote.data.CheckResponse;
import com.melnetor.inteliscope.network.remote.data.LoginRequest;
import com.melnetor.inteliscope.network.remote.data.NewPasswordRequest;
import com.melnetor.inteliscope.network.remote.data.ResetPasswordRequest;
import com.melnetor.inteliscope.network.remote.data.UserDataRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface UserService {
	/**
	 * The reply says, through CheckResponse.isRegistered, whether the CheckRequest e-mail is
	 * already registered.
	 */
	@POST("/user/check")
	void checkEmail(@Body final CheckRequest request, Callback<CheckResponse> onDone);

	/**
	 * Register, login and change-password all answer with an AuthTokenResponse holding an
	 * auth_token.
	 */
	@POST("/user/register")
	void registerNewUser(@Body final UserDataRequest request, Callback<AuthTokenResponse> onDone);

	@POST("/user/login")
	void login(@Body final LoginRequest request, Callback<AuthTokenResponse> onDone);

	@POST("/user/change-password")
	void changePassword(@Body final NewPasswordRequest request, Callback<AuthTokenResponse> onDone);

	/**
	 * Only success or failure is reported, because the reply body is typed Void.
	 */
	@POST("/user/reset-password")
	void resetPassword(@Body final ResetPasswordRequest request, Callback<Void> onDone);
}
