#!/usr/bin/env python3
"""Stand-in for the app's backend (the real one is not to be had): a small HTTP server on 127.0.0.1
that keeps its state in memory and answers the endpoints of commonbiz/network/ApiService.kt that the
app's jobs call, in the app's envelope {"code", "message", "data", "extra"}.

    python3 stubs/server/server.py [--port N]    (N=0 picks a free port; the port is printed first)

GET /__stub/state returns what the server has received, for the tests and the start command.
"""
import argparse
import base64
import bz2
import hashlib
import hmac
import io
import json
import mimetypes
import re
import secrets
import struct
import threading
import time
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from http.cookies import SimpleCookie
from urllib.parse import parse_qs, urlencode, urlparse

LOCK = threading.Lock()
STATE = {
    # api/global-config: the server-side app configuration (GlobalConfig.kt)
    "global_config": {
        "locationFetchTimeout": 10,
        "barcodePayment": True,
        # The scan screen's rules: a merchant's PayLater QR (a link on the web host) and a card
        # network's payment QR (EMV, starting with payload format "000201").
        "qrSupportRules": [
            {"regex": r"^https?://[^/]+/qr/m/[A-Za-z0-9_-]+$", "bizType": "BNPL"},
            {"regex": r"^000201[0-9A-Za-z .,:/_-]+6304[0-9A-F]{4}$", "bizType": "Card"},
        ],
        # A/B switches: the scan screen's card line and its album button are on; a page's share
        # sheet shows the channels below; the sign-in shows "Changed your phone number?".
        "branchFlags": {"MY_Scan_Process": "Branch A", "Scan_Album_Entrance": "Branch A",
                        "Share_Channel": "Branch A", "Change_Phone_Number": "Branch A"},
        "isLoyaltyHomeShow": False,
        # A page's share sheet: the text/link rows, and the row shown once SHARE_IMAGE is picked.
        "shareChannelList": [
            {"type": "text_link", "lineNumber": 0, "shareChannels": [
                {"code": "WHATSAPP", "name": "WhatsApp"}, {"code": "MESSENGER", "name": "Messenger"},
                {"code": "SMS", "name": "SMS"}, {"code": "VIBER", "name": "Viber"}]},
            {"type": "text_link", "lineNumber": 1, "shareChannels": [
                {"code": "SHARE_IMAGE", "name": "Share image"}, {"code": "COPY_LINK", "name": "Copy link"},
                {"code": "MORE", "name": "More"}]},
            {"type": "image", "lineNumber": 0, "shareChannels": [
                {"code": "WHATSAPP", "name": "WhatsApp"}, {"code": "SAVE_IMAGE", "name": "Save image"}]},
        ],
        "showMerchants": True,
    },
    # api/payment/public/check: the merchant QR codes checked, by user
    "qr_checks": [],
    # api/open-loop-payout/qr-code/consult-payout: the card QR codes taken, by user
    "card_qr_consults": [],
    # api/app-event: every AppEvent received, with the session it came with
    "app_events": [],
    # api/events uploads still to refuse (POST __stub/events), and how many were refused
    "events_refuse": 0,
    "events_refused": 0,
    # api/events: the analytics uploads, each a serialized proto.EventOuterClass.EventPackage
    "event_packages": [],
    # offline/diversion: every version check received (tenant and the modes asked about)
    "offline_checks": [],
    # offline/packages: every package download served
    "offline_downloads": [],
    # the accounts, by full phone number: userId, the agreements accepted, marketing consent
    "users": {},
    # api/otp/send: the code last sent to each full phone number, and through which channel
    "otps": {},
    # the signed-in sessions: session cookie value -> userId
    "sessions": {},
    # api/data-collection/device-info: every device report, with the user it came from
    "device_reports": [],
    # the running security verifications (IVS), by stage token: the user, the scenario, the steps
    # to pass, the current one, and the wrong answers given to it
    "ivs_stages": {},
    # finished liveness detections, by liveness id: the user (None in a sign-in), KYC or IVS, used
    "liveness": {},
    # api/security-verification/otp: the code last sent to each full phone number for a
    # verification, its channel, the verify token it answers to and the stage it belongs to
    "ivs_otps": {},
    # __stub/merchants: the merchant brands, by id: displayName, actionUrl, afMerchantPlatform,
    # totalPromoCount, banners, skus, hot (its name is a hot search word), visited (in the visit
    # history, in the order seeded)
    "merchant_brands": {},
    # merchant-brands/favorite: the ids of the brands the user follows, in the order followed
    "favorite_brands": [],
    # __stub/pay-merchants: the merchants a payment is made to, by id: name, currency, the amount
    # range they take (minAmount, maxAmount) and how their bank answers the 3DS page (threeDs:
    # absent = no 3DS step, "APPROVED" or "DECLINED")
    "pay_merchants": {},
    # api/payment: the payments created, by paymentId: the user, merchant, amount and currency
    "payments": {},
    # api/orders: the orders confirmed, by id: status PENDING (its action form not yet done), SUCCESS
    # or FAILED, the payment, the plan (productId) and the action form asked for
    "orders": {},
    # merchant-brands/favorite-page: the pages saved as favourites, by merchant brand id
    "favorite_pages": {},
    # api/af/user-click: every redirect chain reported from a merchant page
    "af_user_clicks": [],
    # api/content-operation/promos: the campaigns of each location, a floating button and pop-ups
    "campaigns": {
        "APP_SET_UP": {
            "floatingButton": {"id": "fb-1", "name": "Invite friends", "actionUrl": "/referral",
                               "resourceType": "IMAGE", "resourceUrl": "/static/campaign-button.png"},
            "popUps": [],
        },
    },
    # __stub/messages: the inbox, newest first: id, title, content, read
    "messages": [],
    # api/payment-methods/delete: the unlinks asked for, by reference number: the user, the asset,
    # its type, how often the app asked for the result, and how it stands (PROCESSING, SUCCESS, FAILED)
    "unlinks": {},
    # api/payment-methods/binding/init: the bank-account links started, by reference number: the
    # user, the bank, whether the bank's page approved it, how often the result was asked for, and
    # how it stands (ACTION: at the bank, then PROCESSING, SUCCESS)
    "bindings": {},
    # api/myinfo/authorize: the MyInfo consents started, by state: the user, the app's redirectUrl,
    # whether the user agreed on the consent page, how often the data was asked for, the data released
    "myinfo": {},
    # api/oauth/*: the mini-app clients (__stub/oauth-clients: redirectUri, preApproved), the users'
    # approvals (userId, clientId), the sign-ins waiting on the consent page, the codes issued (each
    # bound to its user, client, redirect and PKCE challenge; used once) and the tokens given
    "oauth_clients": {},
    "oauth_approvals": [],
    "oauth_requests": {},
    "oauth_codes": {},
    "oauth_tokens": {},
}
# a user's credit (creditInfoNewFlow.status): not applied yet, under review, usable, blocked
CREDIT_STATUSES = ("UN_APPLIED", "AUDITING", "NORMAL", "BLOCKED")
# the card each order is shown as (OrdersResponseItem.BillState)
BILL_STATES = ("ONGOING", "OVERDUE", "REPAID", "PARTIAL_REFUNDED", "REFUNDED")
# api/payment-methods: the banks a bank account (EDDA) can be linked at
EDDA_BANKS = [{"supportedBrand": "BCA", "name": "Bank BCA"}, {"supportedBrand": "BRI", "name": "Bank BRI"}]
# how many result queries an unlink (or a binding) answers PROCESSING before it settles
SETTLE_AFTER = 1
MAX_ATTEMPTS = 3
BIO_MAX_SKEW_MS = 5 * 60 * 1000
# the channels a verification's OTP step offers (the first an account lists is its default), and
# the proof-of-work level it asks of each code request: SHA-256 of source + nonce must begin with
# this many zero hex digits
IVS_OTP_CHANNELS = ["SMS", "WA"]
POW_LEVEL = 3

# /api/finance/contract/display: the agreements each screen shows
CONTRACTS = {
    "LOGIN": [
        {"displayId": 101, "title": "Terms of Service", "url": "/contracts/terms", "required": True},
        {"displayId": 102, "title": "Privacy Policy", "url": "/contracts/privacy", "required": True},
        {"displayId": 103, "title": "Send me offers and news", "url": "/contracts/marketing",
         "required": False, "defaultChecked": True},
    ],
}
# the sign-in code's channels (the app calls WhatsApp "WA"); an account seeded with otpChannels gets its own order
OTP_CHANNELS = [{"type": "SMS"}, {"type": "WA"}]
MOBILE = re.compile(r"^\+628[0-9]{7,11}$")


def build_zip(files):
    """A package zip in memory: the pages under dist/, as the app serves them."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as zf:
        for name, text in sorted(files.items()):
            zf.writestr("dist/" + name, text)
    return buf.getvalue()


def page(title, version):
    return f"<!doctype html><html><head><title>{title}</title></head><body><h1>{title}</h1><p>v{version}</p></body></html>"


def new_package(version, files, rollout=100, damaged=False):
    """One published version of an offline package; rollout is the share of tenants (0-100) that get it.
    A damaged one is served cut in half (its listed MD5 is of what is served), so unpacking it fails."""
    data = build_zip(files)
    if damaged:
        data = data[: len(data) // 2]
    return {"version": version, "rollout": rollout, "files": dict(files), "zip": data}


def offtout(n):
    """A bsdiff number: 8 bytes little-endian magnitude, the top bit of the last byte for the sign."""
    b = bytearray(abs(n).to_bytes(8, "little"))
    if n < 0:
        b[7] |= 0x80
    return bytes(b)


def bsdiff(old, new):
    """A BSDIFF40 patch from old to new: one control entry that adds to the old bytes where both
    files run (the diff block) and appends the rest of the new file (the extra block)."""
    n = min(len(old), len(new))
    ctrl = bz2.compress(offtout(n) + offtout(len(new) - n) + offtout(0))
    diff = bz2.compress(bytes((new[i] - old[i]) & 0xFF for i in range(n)))
    extra = bz2.compress(new[n:])
    header = b"BSDIFF40" + offtout(len(ctrl)) + offtout(len(diff)) + offtout(len(new))
    return header + ctrl + diff + extra


# The offline packages the server publishes, by mode key (ModeConfig): each a list of versions.
OFFLINE = {
    "web": [
        new_package("1.0.0", {"index.html": page("Atome", "1.0.0"), "app.js": "window.APP_VERSION='1.0.0';"}),
        new_package("1.1.0", {"index.html": page("Atome", "1.1.0"), "app.js": "window.APP_VERSION='1.1.0';"}),
    ],
    "contract": [
        new_package("2.0.1", {"index.html": page("Contract", "2.0.1"), "terms.css": "body{font-family:serif}"}),
    ],
    "comm": [
        new_package("1.0.3", {"common.js": "window.COMMON='1.0.3';", "common.css": ".btn{color:#f0f}"}),
    ],
    "copyWrite": [
        new_package("1.2.0", {"en.json": json.dumps({"splash_title": "Shop now, pay later"})}),
    ],
}


def ok(data=None, message=""):
    return 200, {"code": "SUCCESS", "message": message, "data": data, "extra": None}


def fail(status, code, message):
    """A business error goes out as HTTP 200 with its code in the envelope, which is where the app
    reads it; other statuses are for what is not there."""
    return status, {"code": code, "message": message, "data": None, "extra": None}


# api/credit-applications/enums/multi-types?types=..: the option lists of the KYC forms' fields
# (EnumTypesHelper.fetchEnumTypes, sent with a KYC web page's KYC info), by type. A request naming
# a type that has no list is refused.
ENUM_TYPES = {
    "gender": [{"code": "MALE", "name": "Male"}, {"code": "FEMALE", "name": "Female"}],
    "education": [{"code": "HIGH_SCHOOL", "name": "High school"}, {"code": "BACHELOR", "name": "Bachelor"}],
    "occupation": [{"code": "EMPLOYEE", "name": "Employee"}, {"code": "SELF_EMPLOYED", "name": "Self-employed"}],
}


def enum_types(handler, body):
    types = parse_qs(urlparse(handler.path).query).get("types", [])
    unknown = [t for t in types if t not in ENUM_TYPES]
    if not types or unknown:
        return fail(200, "INVALID_PARAM", f"unknown enum types: {unknown or 'none given'}")
    return ok({t: ENUM_TYPES[t] for t in types})


def global_config(handler, body):
    with LOCK:
        return ok(STATE["global_config"])


def app_event(handler, body):
    if not isinstance(body, dict) or not body.get("eventCode"):
        return fail(200, "INVALID_PARAM", "eventCode is required")
    with LOCK:
        STATE["app_events"].append({
            "eventCode": body["eventCode"],
            "eventApp": body.get("eventApp"),
            "requestAttributes": body.get("requestAttributes"),
            "cookie": handler.headers.get("Cookie"),
        })
    return ok()


def session_user(handler):
    """The signed-in user of the request's session cookie, or None."""
    cookie = SimpleCookie(handler.headers.get("Cookie") or "")
    morsel = cookie.get("SESSION")
    with LOCK:
        user_id = STATE["sessions"].get(morsel.value) if morsel else None
        return next((u for u in STATE["users"].values() if u["userId"] == user_id), None)


def login_type(handler, body):
    phone = (body or {}).get("phoneNumber") or ""
    if not MOBILE.match(phone):
        return fail(200, "INVALID_PHONE_NUMBER", "Invalid mobile number")
    with LOCK:
        user = STATE["users"].get(phone)
    captcha = user and user.get("loginCaptcha")
    if captcha and not ((body or {}).get("captchaType") == captcha and (body or {}).get("captchaToken")):
        return 200, {"code": "NEED_CAPTCHA", "message": "Please complete the captcha.", "data": None,
                     "extra": {"captchaType": captcha}}
    has_passcode = bool(user and user.get("passcode"))
    return ok({
        "defaultType": "SECURE_PASSCODE" if has_passcode else "SMS_OTP",
        "usePaymentPassword": bool(user and user.get("paymentPasscode")),
        "otpChannels": [{"type": c} for c in user["otpChannels"]] if user and user.get("otpChannels") else OTP_CHANNELS,
    })


def send_otp(handler, body):
    phone = (body or {}).get("phoneNumber") or ""
    channel = (body or {}).get("channel") or "SMS"
    if not MOBILE.match(phone):
        return fail(200, "INVALID_PHONE_NUMBER", "Invalid mobile number")
    if channel not in [c["type"] for c in OTP_CHANNELS]:
        return fail(200, "INVALID_PARAM", f"OTP channel {channel} is not offered")
    with LOCK:
        STATE["otps"][phone] = {"code": f"{secrets.randbelow(10 ** 6):06d}", "channel": channel}
    return ok()


def login(handler, body):
    """Signs a number in with the OTP sent to it (SMS_OTP) or with its secure passcode
    (SECURE_PASSCODE: the app sends it hashed as passcode_hash does, checked by passcode_matches)."""
    body = body or {}
    params = body.get("verificationParams") or {}
    if body.get("type") == "DEVICE_BIOMETRICS":
        return biometric_login(body, params)
    if body.get("type") not in ("SMS_OTP", "SECURE_PASSCODE"):
        return fail(200, "UNSUPPORTED_LOGIN_TYPE", f"login type {body.get('type')} is not supported")
    phone = params.get("phoneNumber") or ""
    with LOCK:
        user = STATE["users"].get(phone)
        if body["type"] == "SECURE_PASSCODE":
            if not user or not passcode_matches(user, params.get("passcode")):
                return fail(200, "PASSCODE_INCORRECT", "The passcode is incorrect. Please try again.")
        else:
            sent = STATE["otps"].get(phone)
            if not sent or params.get("otp") != sent["code"]:
                return fail(200, "OTP_INCORRECT", "The code is incorrect. Please try again.")
            del STATE["otps"][phone]
        first = user is None
        if first:
            user = STATE["users"][phone] = {"userId": f"u-{len(STATE['users']) + 1}", "phoneNumber": phone}
        extra = body.get("extra") or {}
        user["acceptedContracts"] = extra.get("checkedContractDisplayIds") or []
        user["marketingConsent"] = extra.get("marketingConsent")
        if user.get("loginChallenges"):
            challenge = start_ivs(user, "LOGIN", list(user["loginChallenges"]))
            return 200, {"code": "SECURITY_VERIFICATION_REQUIRED",
                         "message": "Please verify it is you.", "data": None, "extra": challenge}
        session = secrets.token_hex(16)
        STATE["sessions"][session] = user["userId"]
    data = {"userId": user["userId"], "isFirstLogin": "True" if first else "False"}
    return (*ok(data), {"Set-Cookie": f"SESSION={session}; Path=/; HttpOnly"})


def passcode_hash(passcode, key):
    """The app's secure-passcode hash: HMAC-SHA256 keyed with the user id, then again keyed with
    the first result (uppercase hex, as the app's EncryptUtils writes it)."""
    first = hmac.new(key.encode(), passcode.encode(), hashlib.sha256).hexdigest().upper()
    return hmac.new(first.encode(), passcode.encode(), hashlib.sha256).hexdigest().upper()


def passcode_matches(user, sent):
    """A secure passcode as the app hashes it: keyed with the user id, or with "paylater" on a device
    with no user id cached (BasePasscodeViewModel.hmacPasscode). Only a seeded passcode, still the
    account's, is known in clear, so only it is checked under both keys."""
    plain = user.get("seededPasscode")
    if plain and passcode_hash(plain, user["userId"]) == user.get("passcode"):
        return sent in (user["passcode"], passcode_hash(plain, "paylater"))
    return user.get("passcode") is not None and sent == user["passcode"]


def seed_user(handler, body):
    """Test and admin entry: an account with its identity data, passcodes and the verification
    steps its sign-in asks for."""
    phone = (body or {}).get("phoneNumber") or ""
    if not MOBILE.match(phone):
        return fail(200, "INVALID_PHONE_NUMBER", "Invalid mobile number")
    with LOCK:
        user = STATE["users"].setdefault(phone, {"userId": f"u-{len(STATE['users']) + 1}", "phoneNumber": phone})
        for key in ("icNumber", "dob", "paymentPasscode", "loginChallenges", "loginCaptcha", "biometricDevice", "otpChannels", "unpaidBills", "myInfo",
                    "faceEnrolled", "fullName", "ocrError", "cardApplyId", "gpsAcquisition",
                    "iqaServiceEnable", "uploadError"):
            if key in body:
                user[key] = body[key]
        if "creditStatus" in body:
            if body["creditStatus"] not in CREDIT_STATUSES:
                return fail(200, "INVALID_PARAM", f"creditStatus must be one of {CREDIT_STATUSES}")
            user["creditStatus"] = body["creditStatus"]
        if "auditResult" in body:
            if body["auditResult"] not in AUDIT_STATUSES:
                return fail(200, "INVALID_PARAM", f"auditResult must be one of {AUDIT_STATUSES}")
            user["auditResult"] = body["auditResult"]
        if "application" in body:
            if body["application"] not in AUDIT_STATUSES:
                return fail(200, "INVALID_PARAM", f"application must be one of {AUDIT_STATUSES}")
            user["application"] = {"creditApplicationId": f"ca-{user['userId']}", "modules": list(KYC_MODULES),
                                   "submitted": list(KYC_MODULES), "status": body["application"]}
        if "submitError" in body:
            user["submitError"] = body["submitError"]
        if "landingPages" in body:
            if any(m not in KYC_MODULE_NAMES for m in body["landingPages"]):
                return fail(200, "INVALID_PARAM", f"landingPages must be some of {KYC_MODULE_NAMES}")
            user["landingPages"] = list(body["landingPages"])
        if "kycModules" in body:
            if not body["kycModules"] or any(m not in KYC_MODULE_NAMES for m in body["kycModules"]):
                return fail(200, "INVALID_PARAM", f"kycModules must be some of {KYC_MODULE_NAMES}")
            user["kycModules"] = list(body["kycModules"])
        if "paymentAssets" in body:
            user["paymentAssets"] = list(body["paymentAssets"])
        if "orders" in body:
            if any(o.get("orderState") not in BILL_STATES or not o.get("id") for o in body["orders"]):
                return fail(200, "INVALID_PARAM", f"each order needs an id and an orderState of {BILL_STATES}")
            user["orders"] = list(body["orders"])
        if "eddaBindingFails" in body:
            user["eddaBindingFails"] = bool(body["eddaBindingFails"])
        if body.get("passcode"):
            user["passcode"] = passcode_hash(body["passcode"], user["userId"])
            user["seededPasscode"] = body["passcode"]
    return ok(user)


def create_secure_passcode(handler, body):
    """api/secure-passcode: the signed-in user's new secure passcode, as the app hashed it."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    passcode = (body or {}).get("passcode") or ""
    if not re.fullmatch(r"[0-9A-F]{64}", passcode):
        return fail(200, "INVALID_PARAM", "passcode must be the app's passcode hash")
    with LOCK:
        user["passcode"] = passcode
    return ok()


def forget_passcode_step1(handler, body):
    """The first step of a forgotten secure passcode: the account (by user id, else by full number)
    must pass a verification (a one-time code) before it may set a new one."""
    body = body or {}
    with LOCK:
        user = next((u for u in STATE["users"].values() if u["userId"] == body.get("userId")), None) \
            or STATE["users"].get(body.get("mobileNumber") or "")
        if user is None or not user.get("passcode"):
            return fail(200, "UNABLE_FORGET_PASSCODE", "This account has no passcode to reset.")
        challenge = start_ivs(user, "FORGET_SECURE_PASSCODE", ["OTP"])
    return 200, {"code": "SECURITY_VERIFICATION_REQUIRED", "message": "Please verify it is you.", "data": None,
                 "extra": challenge}


def forget_passcode(handler, body):
    """A forgotten secure passcode replaced: only for an account that has just passed its
    FORGET_SECURE_PASSCODE verification, once."""
    body = body or {}
    with LOCK:
        user = next((u for u in STATE["users"].values() if u["userId"] == body.get("userId")), None) \
            or STATE["users"].get(body.get("mobileNumber") or "")
        if user is None or not user.pop("forgetVerified", False):
            return fail(200, "UNAUTHORIZED", "Please verify it is you first.")
        if not body.get("passcode"):
            return fail(200, "INVALID_PARAM", "passcode is required")
        user["passcode"] = body["passcode"]
    return ok()


# the flag a passed verification of each scenario sets on the account, for the request it guards
VERIFIED_FLAGS = {"FORGET_SECURE_PASSCODE": "forgetVerified", "DELETE_ACCOUNT": "deleteVerified",
                  "CHANGE_SECURE_PASSCODE": "changeVerified", "BIOMETRICS_ENABLE": "biometricsVerified",
                  "PAYMENT": "paymentVerified"}


def verification_required(user, scenario, steps):
    """The error that asks the app to pass [steps] first (an account with a secure passcode is asked
    for it, others for a code)."""
    challenge = start_ivs(user, scenario, steps)
    return 200, {"code": "SECURITY_VERIFICATION_REQUIRED", "message": "Please verify it is you.", "data": None,
                 "extra": challenge}


def own_steps(user):
    return ["IVS_SECURE_PASSCODE"] if user.get("passcode") else ["OTP"]


def logout(handler, body):
    """api/logout: the request's session ends."""
    cookie = SimpleCookie(handler.headers.get("Cookie") or "")
    morsel = cookie.get("SESSION")
    with LOCK:
        if morsel is None or STATE["sessions"].pop(morsel.value, None) is None:
            return fail(200, "UNAUTHORIZED", "Please log in")
    return ok()


def delete_account(handler, body):
    """api/user/delete-account: after the verification the backend asks for, the account and its
    sessions are gone; an account with unpaid bills stays."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    with LOCK:
        if user.get("unpaidBills"):
            return fail(200, "USER_HAS_UNPAID_BILLS", "Please pay your bills before deleting your account.")
        if not user.pop("deleteVerified", False):
            return verification_required(user, "DELETE_ACCOUNT", own_steps(user))
        del STATE["users"][user["phoneNumber"]]
        for session in [s for s, uid in STATE["sessions"].items() if uid == user["userId"]]:
            del STATE["sessions"][session]
    return ok()


def change_passcode_step1(handler, body):
    """api/secure-passcode/change/step1: the current passcode is verified before a new one is set."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    with LOCK:
        if not user.get("passcode"):
            return fail(200, "UNABLE_FORGET_PASSCODE", "This account has no passcode to change.")
        if not user.get("changeVerified"):
            return verification_required(user, "CHANGE_SECURE_PASSCODE", ["IVS_SECURE_PASSCODE"])
    return ok()


def change_passcode_step2(handler, body):
    """api/secure-passcode/change/step2: the new passcode (the app's hash), once step 1's
    verification has passed."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    passcode = (body or {}).get("passcode") or ""
    with LOCK:
        if not user.pop("changeVerified", False):
            return fail(200, "UNAUTHORIZED", "Please verify it is you first.")
        if not re.fullmatch(r"[0-9A-F]{64}", passcode):
            return fail(200, "INVALID_PARAM", "passcode must be the app's passcode hash")
        user["passcode"] = passcode
    return ok()


def enable_biometrics_step1(handler, body):
    """api/device-biometrics/enable/step1: the user proves it is them before a device key is taken."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    with LOCK:
        if not user.get("biometricsVerified"):
            return verification_required(user, "BIOMETRICS_ENABLE", own_steps(user))
    return ok()


def enable_biometrics_step2(handler, body):
    """api/device-biometrics/enable/step2: the device's public key (X.509, Base64) is registered for
    biometric login on that device."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    try:
        key = base64.b64decode(body.get("publicKey") or "", validate=True)
    except ValueError:
        key = b""
    with LOCK:
        if not user.pop("biometricsVerified", False):
            return fail(200, "UNAUTHORIZED", "Please verify it is you first.")
        if len(key) < 65 or key[-65:-64] != b"\x04" or not body.get("deviceId"):
            return fail(200, "INVALID_PARAM", "deviceId and an EC public key are required")
        user["biometricDevice"] = {"deviceId": body["deviceId"], "publicKey": body["publicKey"]}
    return ok()


def disable_biometrics(handler, body):
    """api/device-biometrics/disable: the account's device key is forgotten."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    with LOCK:
        if user.pop("biometricDevice", None) is None:
            return fail(200, "BIOMETRICS_NOT_ENABLED", "Biometric login is not turned on.")
    return ok()


# api/notification/preference {"type", "enabled"}: the signed-in user's switch for one kind of
# notification (the notification-permission sheet turns PROMOTION on); stored on the user as
# "notificationPreferences". An unknown type or a non-boolean "enabled" is refused.
NOTIFICATION_PREFERENCE_TYPES = {"PROMOTION"}


def update_preference(handler, body):
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body if isinstance(body, dict) else {}
    if body.get("type") not in NOTIFICATION_PREFERENCE_TYPES or not isinstance(body.get("enabled"), bool):
        return fail(200, "INVALID_PARAM", "Unknown notification preference")
    with LOCK:
        user.setdefault("notificationPreferences", {})[body["type"]] = body["enabled"]
    return ok()


def start_ivs(user, scenario, steps):
    """A new verification of [steps] for [user]: the challenge the app runs, as an error extra."""
    token = secrets.token_hex(12)
    STATE["ivs_stages"][token] = {"userId": user["userId"], "scenario": scenario,
                                  "steps": steps, "index": 0, "attempts": 0}
    channels = user.get("otpChannels") or IVS_OTP_CHANNELS
    otp_step = {"channels": [{c: i == 0} for i, c in enumerate(channels)], "powLevel": POW_LEVEL}
    return {"token": token, "userId": user["userId"], "phoneNumber": user["phoneNumber"], "scenario": scenario,
            "challenges": [{"type": t, "alternativeName": "OTP"} if t != "OTP" else {"type": t, **otp_step}
                           for t in steps]}


def ivs_step(token, step_types, check, wrong_code, wrong_message):
    """Answers one verification step: [check] (run on the stage's user) decides. A right answer moves
    the stage on under a new token; the last one ends it, and a sign-in then gets its session.
    [step_types] None answers any step (the OTP, which every step offers as its alternative)."""
    with LOCK:
        stage = STATE["ivs_stages"].get(token or "")
        if stage is None or stage["index"] >= len(stage["steps"]):
            return fail(200, "TOKEN_EXPIRED", "The verification has expired. Please start again.")
        if step_types is not None and stage["steps"][stage["index"]] not in step_types:
            return fail(200, "IMPROPER_OPERATION", "This verification step is not the one asked for.")
        user = next(u for u in STATE["users"].values() if u["userId"] == stage["userId"])
        if not check(user):
            stage["attempts"] += 1
            left = MAX_ATTEMPTS - stage["attempts"]
            if left <= 0:
                del STATE["ivs_stages"][token]
                return fail(200, "ACCOUNT_VERIFY_FAIL_BLOCK", "Too many wrong answers. Please try again later.")
            return 200, {"code": wrong_code, "message": wrong_message, "data": None,
                         "extra": {"message": f"{wrong_message} {left} attempts left.", "attemptsLeft": left}}
        del STATE["ivs_stages"][token]
        stage.update(index=stage["index"] + 1, attempts=0)
        new_token = secrets.token_hex(12)
        STATE["ivs_stages"][new_token] = stage
        data = {"token": new_token, "userId": user["userId"]}
        if stage["index"] == len(stage["steps"]) and stage["scenario"] in VERIFIED_FLAGS:
            user[VERIFIED_FLAGS[stage["scenario"]]] = True
        if stage["index"] == len(stage["steps"]) and stage["scenario"] == "LOGIN":
            session = secrets.token_hex(16)
            STATE["sessions"][session] = user["userId"]
            return (*ok(data), {"Set-Cookie": f"SESSION={session}; Path=/; HttpOnly"})
    return ok(data)


def verify_ic(handler, body):
    body = body or {}
    return ivs_step(body.get("stageToken"), ("IC_NUMBER",), lambda u: body.get("idNumber") == u.get("icNumber"),
                    "IDENTITY_INCORRECT", "The ID number does not match.")


def verify_dob(handler, body):
    body = body or {}
    return ivs_step(body.get("stageToken"), ("IVS_DOB",), lambda u: body.get("dob") == u.get("dob"),
                    "IDENTITY_INCORRECT", "The date of birth does not match.")


def verify_ic_dob(handler, body):
    body = body or {}
    return ivs_step(body.get("stageToken"), ("IVS_IC_DOB",),
                    lambda u: body.get("idNumber") == u.get("icNumber") and body.get("dob") == u.get("dob"),
                    "IDENTITY_INCORRECT", "The ID number or date of birth does not match.")


def verify_secure_passcode(handler, body):
    body = body or {}
    return ivs_step(body.get("token"), ("IVS_SECURE_PASSCODE",),
                    lambda u: passcode_matches(u, body.get("passcode")),
                    "INCORRECT_PAYMENT_PASSWORD", "The passcode is incorrect.")


def verify_payment_password(handler, body):
    body = body or {}
    return ivs_step(body.get("token"), ("IVS_PAYMENT_PASSWORD_BOTTOM_SHEET",),
                    lambda u: u.get("paymentPasscode") is not None and body.get("password") == u.get("paymentPasscode"),
                    "INCORRECT_PAYMENT_PASSWORD", "The payment passcode is incorrect.")


# NIST P-256, for the device keys of biometric login (ECDSA with SHA-256)
P256_P = 2 ** 256 - 2 ** 224 + 2 ** 192 + 2 ** 96 - 1
P256_N = 0xFFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551
P256_G = (0x6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296,
          0x4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5)


def p256_add(a, b):
    """The sum of two curve points (None is the point at infinity)."""
    if a is None or b is None:
        return a or b
    if a[0] == b[0] and (a[1] + b[1]) % P256_P == 0:
        return None
    if a == b:
        slope = (3 * a[0] * a[0] - 3) * pow(2 * a[1], -1, P256_P)
    else:
        slope = (b[1] - a[1]) * pow(b[0] - a[0], -1, P256_P)
    x = (slope * slope - a[0] - b[0]) % P256_P
    return x, (slope * (a[0] - x) - a[1]) % P256_P


def p256_mul(k, point):
    result = None
    while k:
        if k & 1:
            result = p256_add(result, point)
        point = p256_add(point, point)
        k >>= 1
    return result


def der_integers(der):
    """The two INTEGERs of a DER SEQUENCE, as an ECDSA signature holds r and s."""
    if len(der) < 8 or der[0] != 0x30:
        raise ValueError("not a DER sequence")
    values, i = [], 2
    for _ in range(2):
        if der[i] != 0x02:
            raise ValueError("not a DER integer")
        length = der[i + 1]
        values.append(int.from_bytes(der[i + 2:i + 2 + length], "big"))
        i += 2 + length
    return values


def p256_verify(public_key_der, signature_der, message):
    """Whether [signature_der] is an ECDSA P-256/SHA-256 signature of [message] by the key in
    [public_key_der] (X.509 SubjectPublicKeyInfo, which ends with the uncompressed point)."""
    point = public_key_der[-65:]
    try:
        r, s = der_integers(signature_der)
    except (ValueError, IndexError):
        return False
    if point[:1] != b"\x04" or not (0 < r < P256_N and 0 < s < P256_N):
        return False
    q = (int.from_bytes(point[1:33], "big"), int.from_bytes(point[33:], "big"))
    e = int.from_bytes(hashlib.sha256(message).digest(), "big")
    w = pow(s, -1, P256_N)
    x = p256_add(p256_mul(e * w % P256_N, P256_G), p256_mul(r * w % P256_N, q))
    return x is not None and x[0] % P256_N == r


def biometric_login(body, params):
    """Quick login: the device signed "deviceId:ts" with the key whose public half the user registered
    for that device when turning biometrics on (ECDSA P-256, SHA-256)."""
    device_id = body.get("deviceId") or ""
    with LOCK:
        user = next((u for u in STATE["users"].values() if (u.get("biometricDevice") or {}).get("deviceId") == device_id), None)
    if user is None:
        return fail(200, "BIO_INCORRECT", "Biometric login is not set up on this device.")
    ts = params.get("ts") or 0
    if abs(time.time() * 1000 - ts) > BIO_MAX_SKEW_MS:
        return fail(200, "BIO_TIMESTAMP_NOT_MATCH", "Please check the time on your device and try again.")
    public_key = base64.b64decode(user["biometricDevice"]["publicKey"])
    signature = base64.b64decode(params.get("signature") or "")
    if not p256_verify(public_key, signature, f"{device_id}:{ts}".encode()):
        return fail(200, "BIO_INCORRECT", "Biometric login failed. Please log in with your phone number.")
    with LOCK:
        session = secrets.token_hex(16)
        STATE["sessions"][session] = user["userId"]
    return (*ok({"userId": user["userId"], "isFirstLogin": "False"}), {"Set-Cookie": f"SESSION={session}; Path=/; HttpOnly"})


def pow_solved(source, nonce, level):
    """Whether [nonce] is a proof of work for [source]: SHA-256 of source + nonce (decimal) begins
    with [level] zero hex digits."""
    if not isinstance(nonce, int):
        return False
    return hashlib.sha256(f"{source}{nonce}".encode()).hexdigest().startswith("0" * level)


def send_security_otp(handler, body):
    """Sends a verification code to the stage's user by the channel asked for. A stage whose own
    step is the OTP asked for proof of work: over the stage token for the first code, over the last
    verify token for a new one. Answers with the verify token the code is checked against."""
    body = body or {}
    token, channel = body.get("token") or "", body.get("type")
    with LOCK:
        stage = STATE["ivs_stages"].get(token)
        if stage is None or stage["index"] >= len(stage["steps"]):
            return fail(200, "TOKEN_EXPIRED", "The verification has expired. Please start again.")
        if channel not in IVS_OTP_CHANNELS:
            return fail(200, "INVALID_PARAM", f"OTP channel {channel} is not offered")
        user = next(u for u in STATE["users"].values() if u["userId"] == stage["userId"])
        last = STATE["ivs_otps"].get(user["phoneNumber"])
        source = last["token"] if last and last["stageToken"] == token else token
        if stage["steps"][stage["index"]] == "OTP" and not pow_solved(source, body.get("powNonce"), POW_LEVEL):
            return fail(200, "IMPROPER_OPERATION", "The request could not be verified. Please try again.")
        verify_token = secrets.token_hex(12)
        STATE["ivs_otps"][user["phoneNumber"]] = {"code": f"{secrets.randbelow(10 ** 6):06d}", "channel": channel,
                                                  "token": verify_token, "stageToken": token}
    return ok({"token": verify_token})


def verify_security_otp(handler, body):
    """Checks a verification code against the one sent with the verify token, as the answer to the
    stage's current step."""
    body = body or {}
    with LOCK:
        phone, sent = next(((p, o) for p, o in STATE["ivs_otps"].items() if o["token"] == body.get("token")),
                           (None, None))
    if sent is None:
        return fail(200, "TOKEN_EXPIRED", "The code has expired. Please request a new one.")
    result = ivs_step(sent["stageToken"], None, lambda u: body.get("otp") == sent["code"],
                      "OTP_INCORRECT", "The code is incorrect.")
    if result[1]["code"] == "SUCCESS":
        with LOCK:
            STATE["ivs_otps"].pop(phone, None)
    return result


def seed_merchant(handler, body):
    """POST __stub/merchants {"id", "afMerchantPlatform"?, "totalPromoCount"?, "banners"?, "guidanceInfo"?,
    "offlineMerchants"?, "address"?}: a merchant brand, as online-merchant answers it."""
    if not isinstance(body, dict) or not body.get("id"):
        return fail(400, "BAD_REQUEST", "id is required")
    with LOCK:
        STATE["merchant_brands"][body["id"]] = body
    return ok()


def online_merchant(handler, body):
    brand_id = (parse_qs(urlparse(handler.path).query).get("merchantBrandId") or [""])[0]
    with LOCK:
        brand = STATE["merchant_brands"].get(brand_id)
        if brand is None:
            return fail(200, "MERCHANT_NOT_FOUND", "No such merchant")
        return ok(dict(brand, favoritePages=list(STATE["favorite_pages"].get(brand_id, []))))


def favorite_page(handler, body):
    """SAVE adds the page to its brand's favourites, REMOVE takes it off; the page is answered."""
    body = body if isinstance(body, dict) else {}
    brand_id, url, action = body.get("merchantBrandId"), body.get("url"), body.get("action")
    with LOCK:
        if brand_id not in STATE["merchant_brands"] or not url or action not in ("SAVE", "REMOVE"):
            return fail(200, "BAD_REQUEST", "merchantBrandId, url and action SAVE/REMOVE are required")
        pages = STATE["favorite_pages"].setdefault(brand_id, [])
        saved = next((p for p in pages if p["url"] == url), None)
        if action == "REMOVE":
            if saved is None:
                return fail(200, "NOT_FAVORITE", "This page is not saved")
            pages.remove(saved)
            return ok(saved)
        if saved is None:
            saved = {"merchantBrandId": brand_id, "url": url, "title": body.get("title"), "imageUrl": body.get("imageUrl")}
            pages.append(saved)
        return ok(saved)


def brand_view(brand):
    """A merchant brand as the lists answer it, with whether the user follows it."""
    keys = ("id", "displayName", "actionUrl", "promoString", "opsCategories", "skus")
    return dict({k: brand[k] for k in keys if k in brand}, isFavorite=brand["id"] in STATE["favorite_brands"])


def matching_brands(handler):
    keyword = ((parse_qs(urlparse(handler.path).query).get("keyword") or [""])[0]).strip().lower()
    if not keyword:
        return None
    return [b for b in STATE["merchant_brands"].values() if keyword in (b.get("displayName") or "").lower()]


def keyword_suggestions(handler, body):
    """GET merchant-brands/keyword-search?keyword: the names of the brands that contain it."""
    with LOCK:
        brands = matching_brands(handler)
        if brands is None:
            return fail(200, "BAD_REQUEST", "keyword is required")
        return ok([{"text": b["displayName"]} for b in brands])


def search_brands(handler, body):
    """GET merchant-brands/search/v3?keyword&searchLocation: the brands whose name contains it."""
    with LOCK:
        brands = matching_brands(handler)
        if brands is None:
            return fail(200, "BAD_REQUEST", "keyword is required")
        return ok({"merchantBrands": [brand_view(b) for b in brands], "total": len(brands),
                   "modelExtras": {"version": "search-v3", "extra": "keyword"}})


def hot_words(handler, body):
    with LOCK:
        return ok({"hotWords": [b["displayName"] for b in STATE["merchant_brands"].values() if b.get("hot")]})


def visit_history(handler, body):
    """GET histories: one group of the brands visited, latest first; DELETE forgets them."""
    with LOCK:
        visited = [b for b in STATE["merchant_brands"].values() if b.get("visited")]
        if handler.command == "DELETE":
            for b in visited:
                b["visited"] = False
            return ok()
        return ok([{"merchantBrands": [brand_view(b) for b in reversed(visited)]}] if visited else [])


def favorite_brand(handler, body):
    """POST merchant-brands/favorite {merchantBrandId, action ADD/REMOVE}; GET lists the followed brands."""
    with LOCK:
        follows = STATE["favorite_brands"]
        if handler.command == "GET":
            return ok([brand_view(STATE["merchant_brands"][i]) for i in reversed(follows)])
        body = body if isinstance(body, dict) else {}
        brand_id, action = body.get("merchantBrandId"), body.get("action")
        if brand_id not in STATE["merchant_brands"] or action not in ("ADD", "REMOVE"):
            return fail(200, "BAD_REQUEST", "merchantBrandId and action ADD/REMOVE are required")
        if action == "ADD" and brand_id not in follows:
            follows.append(brand_id)
        if action == "REMOVE" and brand_id in follows:
            follows.remove(brand_id)
        return ok(brand_view(STATE["merchant_brands"][brand_id]))


def products(handler, body):
    """GET api/products?merchantBrand&offset&limit&sortBy&order: a page of the brand's products,
    newest first (LATEST: last seeded first), best sellers first (POPULARITY: sold) or by price
    (PRICE, order ASC/DESC)."""
    query = {k: v[0] for k, v in parse_qs(urlparse(handler.path).query).items()}
    with LOCK:
        brand = STATE["merchant_brands"].get(query.get("merchantBrand"))
        sort_by, order = query.get("sortBy"), query.get("order")
        try:
            offset, limit = int(query["offset"]), int(query["limit"])
        except (KeyError, ValueError):
            offset = limit = None
        if brand is None or limit is None or sort_by not in ("LATEST", "POPULARITY", "PRICE") \
                or (sort_by == "PRICE" and order not in ("ASC", "DESC")):
            return fail(200, "BAD_REQUEST", "a known merchantBrand, offset, limit and sortBy (order for PRICE) are required")
        skus = list(brand.get("skus") or [])
        if sort_by == "LATEST":
            skus.reverse()
        elif sort_by == "POPULARITY":
            skus.sort(key=lambda k: -k.get("sold", 0))
        else:
            skus.sort(key=lambda k: float(k.get("price", 0)), reverse=order == "DESC")
        return ok(skus[offset:offset + limit])


def af_user_click(handler, body):
    body = body if isinstance(body, dict) else {}
    if not body.get("merchantBrandId") or not body.get("redirectUrls"):
        return fail(200, "BAD_REQUEST", "merchantBrandId and redirectUrls are required")
    with LOCK:
        STATE["af_user_clicks"].append(body)
    return ok()


def user_info(handler, body):
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    orders = user.get("orders", [])
    return ok({
        "userId": user["userId"],
        "phoneNumber": user["phoneNumber"],
        "creditInfoNewFlow": {
            "status": user.get("creditStatus", "UN_APPLIED"),
            "isOverdue": any(o["orderState"] == "OVERDUE" for o in orders),
        },
        "paymentConfig": {"paymentAssets": user.get("paymentAssets", [])},
    })


KYC_MODULES = ("PERSONAL_INFO", "OCR", "LIVENESS_CHECKING")
# Modules an account may be seeded with ("kycModules"): ADDITIONAL_INFO is the app's native form,
# KTP_HOLDING the selfie holding the KTP (/ktp/TakeSelfieActivity).
KYC_MODULE_NAMES = ("ADDITIONAL_INFO", "KTP_HOLDING") + KYC_MODULES
# The ID whose photo the OCR step takes (a flow's icPhotoUploadType, its landing page's type): the
# one ID type the app offers (its config's getIdTypeOptions), the KTP.
IC_PHOTO_UPLOAD_TYPE = "ID_CARD"

# The fields of the modules the app shows as a native form (the others are web pages): name, how
# it is filled (INPUT, PICKER with its options, SUB_PAGE with its sub fields) and whether required.
MODULE_FIELDS = {
    "ADDITIONAL_INFO": [
        {"name": "FULL_NAME", "title": "Full name", "fieldType": "INPUT", "required": True},
        {"name": "IC_NUMBER", "title": "NIK", "fieldType": "INPUT", "required": True},
        {"name": "GENDER", "title": "Gender", "fieldType": "PICKER", "required": True, "pickerList": ["MALE", "FEMALE"]},
        {"name": "EMAIL", "title": "Email", "fieldType": "INPUT", "required": True},
        {"name": "EMERGENCY_CONTACT", "title": "Emergency contact", "fieldType": "SUB_PAGE", "required": True,
         "subFields": [{"name": "CONTACT_NAME", "title": "Contact name", "fieldType": "INPUT", "required": True},
                       {"name": "CONTACT_MOBILE", "title": "Contact mobile", "fieldType": "INPUT", "required": True}]},
    ],
}
# What the backend accepts for a native form's field (the rest: any non-blank text).
FIELD_RULES = {
    "FULL_NAME": re.compile(r"^[a-zA-Z. -]{2,100}$"),
    "IC_NUMBER": re.compile(r"^[0-9]{16}$"),
    "GENDER": re.compile(r"^(MALE|FEMALE)$"),
    "EMAIL": re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$"),
    "CONTACT_MOBILE": re.compile(r"^0?8[0-9]{7,11}$"),
}


def credit_application(user):
    """The user's credit application, made when first asked for: its modules in flow order, the
    ones submitted so far, the values of the native forms' fields and the modules whose page opens
    on its landing page (the account's landingPages)."""
    return user.setdefault("application", {
        "creditApplicationId": f"ca-{user['userId']}", "modules": list(user.get("kycModules", KYC_MODULES)),
        "submitted": [], "fields": {}, "status": "UN_APPLIED", "landingPages": list(user.get("landingPages", []))})


def pending_modules(application, user=None):
    """The modules still to submit; an account seeded with iqaServiceEnable has its OCR step
    taken with the IQA scanner (the module says iqaServiceEnable)."""
    return [dict({"module": m, "moduleId": f"{application['creditApplicationId']}-{m}"},
                 **({"fields": MODULE_FIELDS[m]} if m in MODULE_FIELDS else {}),
                 **({"showLandingPage": True} if m in application.get("landingPages", []) else {}),
                 **({"iqaServiceEnable": True} if m == "OCR" and (user or {}).get("iqaServiceEnable") else {}))
            for m in application["modules"] if m not in application["submitted"]]


def refused_field(module):
    """The first field of a native form's submitted module that is missing or not accepted, else None."""
    sent = module.get("fields") or {}
    for field in MODULE_FIELDS.get(module.get("module"), []):
        for f in [field] + field.get("subFields", []):
            value = (sent.get(f["name"]) or "").strip()
            rule = FIELD_RULES.get(f["name"])
            if (f.get("required") and not value) or (value and rule and not rule.match(value)):
                return f
    return None


def credit_application_flow(handler, body):
    """The flow of a user who has not applied: the modules still to submit, one page each."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    entry = (parse_qs(urlparse(handler.path).query).get("entryPoint") or [""])[0]
    if not entry:
        return fail(200, "INVALID_PARAM", "entryPoint is required")
    with LOCK:
        if user.get("creditStatus", "UN_APPLIED") != "UN_APPLIED":
            return fail(200, "CREDIT_APPLICATION_EXISTS", "You have already applied")
        application = credit_application(user)
        return ok({
            "flowReferenceId": f"flow-{application['creditApplicationId']}",
            "businessLine": "BNPL",
            "creditApplication": {"creditApplicationId": application["creditApplicationId"], "type": "BNPL",
                                  "icPhotoUploadType": IC_PHOTO_UPLOAD_TYPE, "modules": pending_modules(application, user)},
        })


def card_cash_flow(handler, body, business_line):
    """api/card/credit-applications/flow?applyId= and api/cash/kyc/flow?entryPoint= (the card and
    cash KYC launcher): the user's pending modules, and whether location must be granted
    (gpsAcquisition, seeded; NOT_FORCED unless set). A card flow needs the id of the card application
    the account was seeded with (cardApplyId); another is refused."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    query = parse_qs(urlparse(handler.path).query)
    if business_line == "CARD":
        apply_id = (query.get("applyId") or [""])[0]
        if not apply_id or apply_id != user.get("cardApplyId"):
            return fail(200, "CARD_APPLICATION_NOT_FOUND", "Card application not found")
    elif not (query.get("entryPoint") or [""])[0]:
        return fail(200, "INVALID_PARAM", "entryPoint is required")
    with LOCK:
        application = credit_application(user)
        return ok({"creditApplicationId": application["creditApplicationId"],
                   "gpsAcquisition": user.get("gpsAcquisition", "NOT_FORCED"), "icPhotoUploadType": IC_PHOTO_UPLOAD_TYPE,
                   "modules": pending_modules(application)})


def submit_credit_application(handler, body):
    """api/kyc/submit (and the bnpl, card and cash submits): a page submits its modules; only the
    next pending ones of the user's application are taken, and once none is left the application is
    under review (AUDITING). An account seeded with submitError {"code", "message", "extra"?} is
    refused with that code, as the backend refuses an application."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    modules = body.get("submitModules") or body.get("modules") or body.get("modulesToSubmit") or []
    if not modules:
        return fail(200, "PARAMETER_ERROR", "modules are required")
    error = user.get("submitError")
    if error:
        return 200, {"code": error["code"], "message": error.get("message", ""), "data": None, "extra": error.get("extra")}
    with LOCK:
        application = credit_application(user)
        if body.get("creditApplicationId") not in (None, application["creditApplicationId"]):
            return fail(200, "INVALID_PARAM", "Unknown credit application")
        for module in modules:
            pending = pending_modules(application, user)
            if not pending or module.get("module") != pending[0]["module"]:
                return fail(200, "MODULE_OUT_OF_ORDER", "This step cannot be submitted now")
            # a liveness id sent with the liveness step must be a detection this user uploaded
            if module["module"] == "LIVENESS_CHECKING" and body.get("livenessId") is not None:
                record = STATE["liveness"].get(body["livenessId"])
                if record is None or record["type"] != "KYC" or record["userId"] != user["userId"]:
                    return fail(200, "LIVENESS_NOT_FOUND", "Please complete the face verification first")
                application["livenessId"] = body["livenessId"]
            # the KTP pages send the path of a photo this user uploaded (icFrontPhotoPath, KtpHoldingPath)
            photo = body.get("icFrontPhotoPath") or body.get("KtpHoldingPath")
            if photo is not None and photo not in user.get("uploads", {}):
                return fail(200, "OCR_SCAN_FAILED", "The photo was not uploaded")
            # the camera pages send the urls this host answered for their uploads
            for url in (body.get("icFrontPhotoUrl"), body.get("icFrontPhoto"), body.get("icBackPhoto")):
                if url is not None and url.partition("/__stub/images/")[2] not in user.get("uploads", {}):
                    return fail(200, "OCR_SCAN_FAILED", "The photo was not uploaded")
            refused = refused_field(module)
            if refused:
                return fail(200, "INVALID_FIELD", f"{refused['title']} is not valid")
            if module["module"] in MODULE_FIELDS:
                application.setdefault("fields", {})[module["module"]] = module.get("fields")
            if photo is not None:
                application.setdefault("photos", {})[module["module"]] = {
                    "path": photo, "idNumber": body.get("idNumber"), "fullName": body.get("fullName")}
            application["submitted"].append(module["module"])
        left = pending_modules(application, user)
        if not left:
            user["creditStatus"] = application["status"] = "AUDITING"
        # while steps are left, the application's modules in flow order as one group
        # (CreditApplicationResult.modules is a list of groups): the app replaces its module list
        # with it, which its step index points into, and refuses a group shorter than its flow
        modules = [dict({"module": m, "moduleId": f"{application['creditApplicationId']}-{m}"},
                        **({"fields": MODULE_FIELDS[m]} if m in MODULE_FIELDS else {})) for m in application["modules"]]
        return ok({"creditOrderStatus": user.get("creditStatus", "UN_APPLIED"), "modules": [modules] if left else [],
                   "userInfo": {"id": user["userId"]}})


def campaigns(handler, body):
    """The campaigns of the location asked for; the button's image and link (the app's referral
    page, as its getReferralUrl names it) are on this host."""
    location = (parse_qs(urlparse(handler.path).query).get("location") or [""])[0]
    with LOCK:
        found = STATE["campaigns"].get(location)
        if found is None:
            return ok({"popUps": [], "floatingButton": None})
        button = found.get("floatingButton")
        if button:
            button = dict(button, **{k: base_url(handler) + button[k] for k in ("resourceUrl", "actionUrl")
                                     if (button.get(k) or "").startswith("/")})
        popups = [served_images(handler, p) for p in found.get("popUps", [])]
        return ok(dict(found, floatingButton=button, popUps=popups))


def served_images(handler, value):
    """A pop-up with its image URLs on this host ("/static/..." paths made absolute)."""
    if isinstance(value, dict):
        return {k: served_images(handler, v) for k, v in value.items()}
    if isinstance(value, list):
        return [served_images(handler, v) for v in value]
    if isinstance(value, str) and value.startswith("/static/"):
        return base_url(handler) + value
    return value


def seed_campaigns(handler, body):
    """POST __stub/campaigns {"location", "popUps"}: the pop-ups of a location (the home page's
    come with location APP_SET_UP; each pop-up names the page it shows on in its own location)."""
    if not isinstance(body, dict) or not body.get("location") or not isinstance(body.get("popUps"), list):
        return fail(400, "BAD_REQUEST", "location and popUps are required")
    with LOCK:
        found = STATE["campaigns"].setdefault(body["location"], {"floatingButton": None, "popUps": []})
        found["popUps"] = body["popUps"]
    return ok()


def static_image(handler, body, rest):
    """GET /static/<name>.png: a small one-colour PNG (the campaign images); other names are missing."""
    if not rest.endswith(".png") or "/" in rest:
        return fail(404, "NOT_FOUND", "No such image")
    return 200, Raw(png_image(24, 24, hashlib.md5(rest.encode()).digest()[:3]), "image/png")


def png_image(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\x00" + rgb * width for _ in range(height))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def orders(handler, body):
    """The signed-in user's orders as seeded; "offset" and "limit" in the query page the list."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    query = parse_qs(urlparse(handler.path).query)
    try:
        offset = int((query.get("offset") or ["0"])[0])
        limit = int(query["limit"][0]) if "limit" in query else None
    except ValueError:
        return fail(200, "INVALID_PARAM", "offset and limit must be numbers")
    if offset < 0 or (limit is not None and limit <= 0):
        return fail(200, "INVALID_PARAM", "offset must be 0 or more and limit more than 0")
    with LOCK:
        listed = list(user.get("orders", []))
    return ok(listed[offset:None if limit is None else offset + limit])


BNPL_QR = re.compile(r"^https?://[^/]+/qr/m/([A-Za-z0-9_-]+)$")


def check_qr_payment(handler, body):
    """POST api/payment/public/check {fullUrl, source}: a scanned merchant QR. A merchant brand
    answers the link of its web payment page; a merchant a payment is made to (__stub/pay-merchants)
    answers the link of the app's create-payment page for it; any other code is refused."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    match = BNPL_QR.match((body or {}).get("fullUrl") or "")
    host = handler.headers.get("Host")
    with LOCK:
        merchant_id = match and match.group(1)
        brand = merchant_id and STATE["merchant_brands"].get(merchant_id)
        if not brand and merchant_id in STATE["pay_merchants"]:
            STATE["qr_checks"].append({"userId": user["userId"], "merchantId": merchant_id,
                                       "source": (body or {}).get("source")})
            return ok({"redirectUrl": f"http://{host}/path/bnpl/payment_create_page?merchantId={merchant_id}"})
        if not brand:
            return fail(200, "INVALID_FORMAT", "This QR code is not valid")
        STATE["qr_checks"].append({"userId": user["userId"], "merchantBrandId": brand["id"],
                                   "source": (body or {}).get("source")})
    return ok({"redirectUrl": f"http://{host}/qr/payment?merchantBrandId={brand['id']}"})


def emv_crc(text):
    """CRC-16/CCITT-FALSE of an EMV QR payload, as its tag 63 carries it."""
    crc = 0xFFFF
    for byte in text.encode():
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else (crc << 1)
            crc &= 0xFFFF
    return f"{crc:04X}"


def emv_fields(payload):
    """The EMV QR's top-level tags (two-digit id, two-digit length, value)."""
    fields, i = {}, 0
    while i + 4 <= len(payload):
        tag, length = payload[i:i + 2], int(payload[i + 2:i + 4])
        fields[tag] = payload[i + 4:i + 4 + length]
        i += 4 + length
    return fields


def consult_payout(handler, body):
    """POST api/open-loop-payout/qr-code/consult-payout {result, scanFrom}: a card network's QR.
    Its checksum must hold; the answer names the merchant (tag 59) and amount (tag 54)."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    result, scan_from = (body or {}).get("result") or "", (body or {}).get("scanFrom")
    if scan_from not in ("CAMERA", "GALLERY") or len(result) < 8 or emv_crc(result[:-4]) != result[-4:]:
        return fail(200, "INVALID_FORMAT", "This QR code is not valid")
    fields = emv_fields(result)
    with LOCK:
        STATE["card_qr_consults"].append({"userId": user["userId"], "result": result, "scanFrom": scan_from})
    return ok({"merchantName": fields.get("59"), "amount": fields.get("54")})


def delete_payment_method(handler, body):
    """api/payment-methods/delete: the signed-in user unlinks one of their payment assets ({type, id});
    the bank takes a while, so the answer is the reference the app asks the result by."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    with LOCK:
        asset = next((a for a in user.get("paymentAssets", []) if a.get("id") == body.get("id")), None)
        if asset is None or asset.get("type") != body.get("type"):
            return fail(200, "PAYMENT_METHOD_NOT_FOUND", "This payment method is not linked to your account.")
        ref = f"unlink-{len(STATE['unlinks']) + 1}"
        STATE["unlinks"][ref] = {"userId": user["userId"], "assetId": asset["id"], "type": asset["type"],
                                 "queries": 0, "status": "PROCESSING"}
    return ok({"referenceNo": ref, "paymentMethodType": asset["type"]})


def delete_result(handler, body):
    """/api/payment-methods/delete/result: how the unlink {referenceNo, paymentMethodType} stands. It
    settles after SETTLE_AFTER queries: the asset is gone (SUCCESS), or stays when the bank refuses
    (an asset seeded with "unlinkFails")."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    with LOCK:
        unlink = STATE["unlinks"].get(body.get("referenceNo"))
        if unlink is None or unlink["userId"] != user["userId"] or unlink["type"] != body.get("paymentMethodType"):
            return fail(200, "REFERENCE_NOT_FOUND", "No such unlink request.")
        unlink["queries"] += 1
        if unlink["status"] == "PROCESSING" and unlink["queries"] > SETTLE_AFTER:
            assets = user.get("paymentAssets", [])
            asset = next((a for a in assets if a.get("id") == unlink["assetId"]), None)
            if asset is not None and asset.get("unlinkFails"):
                unlink["status"] = "FAILED"
            else:
                unlink["status"] = "SUCCESS"
                user["paymentAssets"] = [a for a in assets if a.get("id") != unlink["assetId"]]
        return ok({"referenceNo": body["referenceNo"], "paymentMethodType": unlink["type"], "deleteStatus": unlink["status"]})


def broadcasts(handler, body):
    """api/broadcasts?location=: the announcements a page shows; none are published here."""
    location = parse_qs(urlparse(handler.path).query).get("location", [""])[0]
    if not location:
        return fail(200, "INVALID_PARAM", "location is required")
    return ok({"broadcasts": []})


def payment_methods(handler, body):
    """api/payment-methods: the methods the signed-in user can add (a bank account, EDDA, at the
    listed banks) and those already linked."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    return ok({"paymentConfig": {"paymentMethodInfo": [
        {"paymentMethodType": "EDDA", "bindable": True, "supportedSchemes": EDDA_BANKS},
    ], "paymentAssets": user.get("paymentAssets", [])}})


def binding_init(handler, body):
    """/api/payment-methods/binding/init: the signed-in user starts linking a bank account at the bank
    in "channel"; the answer is the step to run: the bank's page (REDIRECT) at its url."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    if body.get("paymentMethodType") != "EDDA":
        return fail(200, "PAYMENT_METHOD_NOT_SUPPORTED", "This payment method cannot be linked.")
    if body.get("channel") not in [b["supportedBrand"] for b in EDDA_BANKS]:
        return fail(200, "BANK_NOT_SUPPORTED", "This bank is not supported.")
    with LOCK:
        ref = f"bind-{len(STATE['bindings']) + 1}"
        STATE["bindings"][ref] = {"userId": user["userId"], "bank": body["channel"], "approved": False,
                                  "queries": 0, "status": "ACTION"}
    form = {"id": f"form-{ref}", "paymentMethodType": "EDDA", "type": "REDIRECT",
            "url": base_url(handler) + f"/__bank/bindings/{ref}"}
    return ok({"referenceNo": ref, "bindingStatus": "ACTION", "paymentMethodType": "EDDA", "actionForm": form})


def bank_binding_page(handler, body, ref):
    """__bank/bindings/<ref>: the bank's authorisation page (a host the app cannot reach): the user
    confirms there, and the bank approves the link."""
    with LOCK:
        binding = STATE["bindings"].get(ref)
        if binding is None:
            return 200, {"result": "UNKNOWN"}
        binding["approved"] = True
    return 200, {"result": "APPROVED"}


def binding_result(handler, body):
    """/api/payment-methods/binding/result: how the link {reference} stands once the bank's page was
    run. It is PROCESSING for SETTLE_AFTER queries, then SUCCESS with the new asset; a user seeded
    with "eddaBindingFails" is refused by the bank."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    ref = body.get("reference")
    with LOCK:
        binding = STATE["bindings"].get(ref)
        if binding is None or binding["userId"] != user["userId"]:
            return fail(200, "REFERENCE_NOT_FOUND", "No such binding.")
        if not binding["approved"]:
            return fail(200, "BINDING_NOT_AUTHORISED", "Please confirm the link on your bank's page.")
        binding["queries"] += 1
        if binding["status"] == "ACTION":
            binding["status"] = "PROCESSING"
        if binding["status"] == "PROCESSING" and binding["queries"] > SETTLE_AFTER:
            if user.get("eddaBindingFails"):
                binding["status"] = "FAILED"
            else:
                binding["status"] = "SUCCESS"
                asset = {"id": f"ba-{ref}", "type": "EDDA", "bank": binding["bank"], "last4": "6789"}
                user.setdefault("paymentAssets", []).append(asset)
                binding["asset"] = asset
        if binding["status"] == "FAILED":
            return fail(200, "BINDING_FAILED", "Your bank could not link this account.")
        answer = {"referenceNo": ref, "bindingStatus": binding["status"], "paymentMethodType": "EDDA"}
        if binding["status"] == "SUCCESS":
            answer["aaclubPaymentInstrumentId"] = binding["asset"]["id"]
            answer["paymentAsset"] = {"last4": binding["asset"]["last4"]}
        return ok(answer)


def seed_oauth_client(handler, body):
    """__stub/oauth-clients: registers a client (the mini-app, by the app's id) with its redirect;
    preApproved skips the consent page."""
    with LOCK:
        STATE["oauth_clients"][body["clientId"]] = {
            "redirectUri": body["redirectUri"], "preApproved": bool(body.get("preApproved"))}
    return ok()


def redirect(location):
    return 302, Raw(b"", "text/plain"), {"Location": location}


def oauth_redirect(request, **params):
    """The client's redirect with the answer's params and the request's state."""
    return request["redirectUri"] + "?" + urlencode({**params, "state": request["state"]})


def oauth_code(request):
    code = secrets.token_urlsafe(16)
    STATE["oauth_codes"][code] = {**request, "used": False}
    return oauth_redirect(request, code=code)


def oauth_authorize(handler, body):
    """api/oauth/authorize: the signed-in user authorizes a known client with a PKCE S256 challenge:
    302 to the client's redirect with a code bound to the challenge when the user approved the client
    before (or it is pre-approved), else 302 to the consent page; a refusal is 200 with its code."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    q = {k: v[0] for k, v in parse_qs(urlparse(handler.path).query).items()}
    with LOCK:
        client = STATE["oauth_clients"].get(q.get("client_id"))
        if client is None or client["redirectUri"] != q.get("redirect_uri"):
            return fail(200, "INVALID_CLIENT", "Unknown client")
        challenge = q.get("code_challenge", "")
        if q.get("response_type") != "code" or q.get("code_challenge_method") != "S256" or len(challenge) != 43:
            return fail(200, "INVALID_REQUEST", "An S256 code challenge is required")
        request = {"userId": user["userId"], "clientId": q["client_id"], "redirectUri": q["redirect_uri"],
                   "state": q.get("state", ""), "challenge": challenge}
        if client["preApproved"] or [user["userId"], q["client_id"]] in STATE["oauth_approvals"]:
            return redirect(oauth_code(request))
        rid = secrets.token_urlsafe(12)
        STATE["oauth_requests"][rid] = request
    return redirect(f"http://{handler.headers.get('Host')}/__oauth/consent/{rid}")


def oauth_consent(handler, body, rid):
    """__oauth/consent/<id>: the consent page (the browser's); ?decision=allow approves the client
    and redirects with a code, ?decision=deny redirects with error=access_denied."""
    decision = (parse_qs(urlparse(handler.path).query).get("decision") or [""])[0]
    with LOCK:
        request = STATE["oauth_requests"].get(rid)
        if request is None:
            return fail(404, "NOT_FOUND", "No such authorization")
        if decision == "allow":
            del STATE["oauth_requests"][rid]
            STATE["oauth_approvals"].append([request["userId"], request["clientId"]])
            return redirect(oauth_code(request))
        if decision == "deny":
            del STATE["oauth_requests"][rid]
            return redirect(oauth_redirect(request, error="access_denied", error_description="The user denied access"))
    return 200, Raw(b"<html><body><a href='?decision=allow'>Allow</a> <a href='?decision=deny'>Deny</a></body></html>", "text/html")


def oauth_token(handler, body):
    """api/oauth/token: a code is exchanged once, by its client, with the verifier whose S256 is the
    code's challenge."""
    body = body or {}
    with LOCK:
        grant = STATE["oauth_codes"].get(body.get("code"))
        if grant is None or grant["used"]:
            return fail(200, "INVALID_GRANT", "Unknown or used code")
        if grant["clientId"] != body.get("clientId"):
            return fail(200, "INVALID_CLIENT", "The code was issued to another client")
        verifier = body.get("codeVerifier") or ""
        digest = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).rstrip(b"=").decode()
        if digest != grant["challenge"]:
            return fail(200, "INVALID_GRANT", "The code verifier does not match")
        grant["used"] = True
        token = secrets.token_urlsafe(24)
        STATE["oauth_tokens"][token] = {"userId": grant["userId"], "clientId": grant["clientId"]}
    return ok({"accessToken": token, "userId": grant["userId"]})


def myinfo_authorize(handler, body):
    """api/myinfo/authorize?redirectUrl=: the signed-in user starts a MyInfo (Singpass) consent; the
    answer is the consent page (the browser's, under __myinfo/) and the state that names it."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    query = parse_qs(urlparse(handler.path).query)
    with LOCK:
        state = f"myinfo-{len(STATE['myinfo']) + 1}"
        STATE["myinfo"][state] = {"userId": user["userId"], "redirectUrl": (query.get("redirectUrl") or [""])[0],
                                  "consented": False, "queries": 0}
    return ok({"authorizationUrl": base_url(handler) + f"/__myinfo/consent/{state}", "state": state})


def myinfo_consent(handler, body, state):
    """__myinfo/consent/<state>: Singpass's consent page (the browser's, a host the app cannot reach):
    the user agrees there and MyInfo releases the user's data to the backend."""
    with LOCK:
        auth = STATE["myinfo"].get(state)
        if auth is None:
            return 200, {"result": "UNKNOWN"}
        auth["consented"] = True
    return 200, {"result": "CONSENTED", "redirectUrl": auth["redirectUrl"]}


def myinfo_data(handler, body):
    """api/myinfo/data?state=: how the retrieval of one consent stands: "start" until the user agreed
    on the consent page, then "processing" for SETTLE_AFTER queries, then "success": the user's record
    at MyInfo (seeded as "myInfo") is kept as their personal info; "not_found" when MyInfo has none."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    state = (parse_qs(urlparse(handler.path).query).get("state") or [""])[0]
    with LOCK:
        auth = STATE["myinfo"].get(state)
        if auth is None or auth["userId"] != user["userId"]:
            return fail(200, "MYINFO_STATE_NOT_FOUND", "This MyInfo authorization has expired.")
        if not auth["consented"]:
            return ok({"myinfoStatus": "start"})
        auth["queries"] += 1
        if auth["queries"] <= SETTLE_AFTER:
            return ok({"myinfoStatus": "processing"})
        if not user.get("myInfo"):
            return ok({"myinfoStatus": "not_found"})
        auth["data"] = dict(user["myInfo"])
        user["personalInfo"] = dict(user["myInfo"], source="MY_INFO")
    return ok({"myinfoStatus": "success"})


def contract_display(handler, body):
    location = parse_qs(urlparse(handler.path).query).get("location", [""])[0]
    if location not in CONTRACTS:
        return fail(200, "INVALID_PARAM", f"no agreements for location {location}")
    return ok({"contracts": CONTRACTS[location]})


def device_info(handler, body):
    user = session_user(handler)
    with LOCK:
        STATE["device_reports"].append({"userId": user and user["userId"], "report": body})
    return ok()


def version_key(version):
    """ "1.10.0" > "1.9.5": compared part by part as numbers, a leading "v" ignored."""
    return tuple(int(p) for p in version.lstrip("v").split("."))


def tenant_bucket(tenant_id):
    """A tenant's stable place (0-99) in a gradual rollout; no tenant gets only full rollouts."""
    if not tenant_id:
        return None
    return int(hashlib.sha256(str(tenant_id).encode()).hexdigest(), 16) % 100


def base_url(handler):
    return "http://" + (handler.headers.get("Host") or "127.0.0.1")


def offline_diversion(handler, body):
    body = body if isinstance(body, dict) else {}
    modes = body.get("modes")
    if modes is not None and not isinstance(modes, list):
        return fail(200, "INVALID_PARAM", "modes must be a list")
    tenant = body.get("tenantId")
    bucket = tenant_bucket(tenant)
    base = base_url(handler)
    answer = {}
    with LOCK:
        STATE["offline_checks"].append({"tenantId": tenant, "modes": modes})
        for key, versions in OFFLINE.items():
            if modes is not None and key not in modes:
                continue
            offered = [v for v in versions
                       if v["rollout"] >= 100 or (bucket is not None and bucket < v["rollout"])]
            if not offered:
                continue
            ordered = sorted(offered, key=lambda v: version_key(v["version"]))
            latest = ordered[-1]
            answer[key] = {
                "cdnPrePath": f"{base}/offline/cdn/{key}",
                "latestVersionUrl": f"{base}/offline/packages/{key}/{latest['version']}.zip",
                "versionList": [v["version"] for v in ordered],
                # What the legacy update reads besides: the zip's MD5 and a patch from each older version.
                "latestVersion": latest["version"],
                "latestVersionHash": hashlib.md5(latest["zip"]).hexdigest(),
                "useIncrementalUpdate": True,
                "diffList": [{
                    "diffVersion": f"{v['version']}-{latest['version']}",
                    "value": f"{base}/offline/patches/{key}/{v['version']}-{latest['version']}.patch",
                    "hash": hashlib.md5(bsdiff(v["zip"], latest["zip"])).hexdigest(),
                } for v in ordered[:-1]],
            }
        if modes is None:
            # The legacy update asks for everything and reads its own type names.
            for legacy, key in LEGACY_TYPES.items():
                if key in answer:
                    answer[legacy] = answer[key]
    return ok(answer)


# The legacy update's package types and the mode keys of the packages they are.
LEGACY_TYPES = {"h5": "web", "config": "copyWrite", "common": "comm"}


def offline_patch(handler, body, rest):
    """GET offline/patches/<key>/<old>-<new>.patch: a bsdiff patch from one version's zip to another's."""
    parts = rest.split("/")
    if len(parts) != 2 or not parts[1].endswith(".patch") or parts[1].count("-") != 1:
        return fail(404, "NOT_FOUND", "no such patch")
    key = parts[0]
    old_version, new_version = parts[1][:-len(".patch")].split("-")
    with LOCK:
        old, new = find_package(key, old_version), find_package(key, new_version)
        if old is None or new is None:
            return fail(404, "NOT_FOUND", f"no patch {key} {old_version}-{new_version}")
        STATE["offline_downloads"].append({"mode": key, "version": new_version, "patchFrom": old_version})
        return 200, Raw(bsdiff(old["zip"], new["zip"]), "application/octet-stream")


def find_package(key, version):
    for v in OFFLINE.get(key, []):
        if v["version"] == version:
            return v
    return None


def offline_package(handler, body, rest):
    """GET offline/packages/<key>/<version>.zip: the package's zip."""
    parts = rest.split("/")
    if len(parts) != 2 or not parts[1].endswith(".zip"):
        return fail(404, "NOT_FOUND", "no such package")
    key, version = parts[0], parts[1][:-len(".zip")]
    with LOCK:
        pkg = find_package(key, version)
        if pkg is None:
            return fail(404, "NOT_FOUND", f"no package {key} {version}")
        STATE["offline_downloads"].append({"mode": key, "version": version})
        return 200, Raw(pkg["zip"], "application/zip")


def offline_cdn(handler, body, rest):
    """GET offline/cdn/<key>/<version>/dist/<file>: one file of a package, its online copy."""
    parts = rest.split("/", 2)
    if len(parts) != 3 or not parts[2].startswith("dist/"):
        return fail(404, "NOT_FOUND", "no such file")
    key, version, name = parts[0], parts[1], parts[2][len("dist/"):]
    with LOCK:
        pkg = find_package(key, version)
        if pkg is None or name not in pkg["files"]:
            return fail(404, "NOT_FOUND", f"no file {name} in {key} {version}")
        ctype = mimetypes.guess_type(name)[0] or "application/octet-stream"
        return 200, Raw(pkg["files"][name].encode(), ctype)


def offline_publish(handler, body):
    """POST __stub/offline/publish {"mode", "version", "files": {name: text}, "rollout"?, "damaged"?}: a new version."""
    if not isinstance(body, dict) or not body.get("mode") or not body.get("version"):
        return fail(400, "INVALID_PARAM", "mode and version are required")
    files = body.get("files")
    if not isinstance(files, dict) or not files:
        return fail(400, "INVALID_PARAM", "files are required")
    try:
        version_key(body["version"])
    except ValueError:
        return fail(400, "INVALID_PARAM", "version must be dotted numbers")
    with LOCK:
        versions = OFFLINE.setdefault(body["mode"], [])
        if find_package(body["mode"], body["version"]) is not None:
            return fail(409, "CONFLICT", "that version is already published")
        versions.append(new_package(body["version"], files, int(body.get("rollout", 100)), bool(body.get("damaged"))))
    return ok({"mode": body["mode"], "version": body["version"]})


def events(handler, raw):
    """The app's event packages (protobuf bytes); a web page's events come as JSON instead."""
    if not raw:
        return fail(200, "INVALID_PARAM", "an EventPackage body is required")
    with LOCK:
        if STATE["events_refuse"] > 0:
            STATE["events_refuse"] -= 1
            STATE["events_refused"] += 1
            return fail(503, "SERVICE_UNAVAILABLE", "Events are not taken now")
        if isinstance(raw, (bytes, bytearray)):
            STATE["event_packages"].append({"bytes": len(raw), "hex": raw.hex()})
        else:
            STATE["event_packages"].append({"json": raw})
    return ok()


def seed_events(handler, body):
    """POST __stub/events {"refuse": n}: the next n uploads to api/events are refused (503)."""
    if not isinstance(body, dict) or not isinstance(body.get("refuse"), int):
        return fail(400, "BAD_REQUEST", "refuse is required")
    with LOCK:
        STATE["events_refuse"] = body["refuse"]
    return ok()


def seed_pay_merchant(handler, body):
    """POST __stub/pay-merchants {"id", "name", "currency"?, "minAmount"?, "maxAmount"?, "threeDs"?}."""
    if not isinstance(body, dict) or not body.get("id"):
        return fail(400, "BAD_REQUEST", "id is required")
    with LOCK:
        STATE["pay_merchants"][body["id"]] = dict({"currency": "IDR", "minAmount": 1, "maxAmount": 10_000_000}, **body)
    return ok()


def merchant_info(handler, body, merchant_id):
    with LOCK:
        merchant = STATE["pay_merchants"].get(merchant_id)
    if merchant is None:
        return fail(200, "MERCHANT_NOT_FOUND", "This merchant does not exist.")
    return ok({k: merchant.get(k) for k in ("id", "name", "currency", "coverUrl")})


def create_payment(handler, body):
    """api/payment: a payment of [amount] to a merchant, refused outside the merchant's range."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body if isinstance(body, dict) else {}
    with LOCK:
        merchant = STATE["pay_merchants"].get(body.get("merchantId") or "")
        if merchant is None:
            return fail(200, "MERCHANT_NOT_FOUND", "This merchant does not exist.")
        amount = body.get("amount") or 0
        if not merchant["minAmount"] <= amount <= merchant["maxAmount"]:
            return fail(200, "AMOUNT_OUT_OF_RANGE",
                        f"The amount must be between {merchant['minAmount']:,} and {merchant['maxAmount']:,}.".replace(",", "."))
        payment_id = f"p-{len(STATE['payments']) + 1}"
        STATE["payments"][payment_id] = {"paymentId": payment_id, "userId": user["userId"], "merchantId": merchant["id"],
                                         "amount": amount, "currency": body.get("currency") or merchant["currency"]}
    return ok({"paymentId": payment_id})


def payment_intent(handler, body):
    """/api/payment-intent: how the user's payment goes on; one plan (PAY_IN_3) is offered."""
    user = session_user(handler)
    body = body if isinstance(body, dict) else {}
    with LOCK:
        payment = STATE["payments"].get(body.get("paymentId") or "")
        if user is None or payment is None or payment["userId"] != user["userId"]:
            return fail(200, "PAYMENT_NOT_FOUND", "This payment does not exist.")
        if any(o["paymentId"] == payment["paymentId"] and o["status"] == "SUCCESS" for o in STATE["orders"].values()):
            return ok({"paymentId": payment["paymentId"], "status": "PAID", "message": "This payment has been paid."})
    return ok({"paymentId": payment["paymentId"], "status": "READY", "productId": "PAY_IN_3", "paymentMethodType": "PAYLATER"})


def order_view(order):
    payment = STATE["payments"][order["paymentId"]]
    merchant = STATE["pay_merchants"][payment["merchantId"]]
    amount = f"{int(payment['amount']):,}".replace(",", ".")
    return {"id": order["id"], "status": order["status"], "currency": payment["currency"], "amountString": amount,
            "orderAmountFormatted": f"Rp{amount}", "merchant": {"name": merchant["name"]}}


def create_order(handler, body):
    """api/orders: confirms the user's payment with a plan. A user with a payment passcode passes
    it first (a PAYMENT verification); a merchant whose bank asks for 3DS gets a PENDING order with
    its action form, the others a paid one."""
    user = session_user(handler)
    body = body if isinstance(body, dict) else {}
    with LOCK:
        payment = STATE["payments"].get(body.get("paymentId") or "")
        if user is None or payment is None or payment["userId"] != user["userId"]:
            return fail(200, "PAYMENT_NOT_FOUND", "This payment does not exist.")
        if body.get("productId") != "PAY_IN_3":
            return fail(200, "INVALID_PLAN", "This plan is not available.")
        if user.get("paymentPasscode") and not user.pop("paymentVerified", False):
            return verification_required(user, "PAYMENT", ["IVS_PAYMENT_PASSWORD_BOTTOM_SHEET"])
        merchant = STATE["pay_merchants"][payment["merchantId"]]
        order_id = f"o-{len(STATE['orders']) + 1}"
        order = {"id": order_id, "paymentId": payment["paymentId"], "productId": body["productId"], "status": "SUCCESS"}
        extra = None
        if merchant.get("threeDs"):
            order["status"] = "PENDING"
            order["actionForm"] = {"id": f"af-{order_id}", "type": "THREE_DS", "paymentMethodType": body.get("paymentMethodType"),
                                   "url": f"{base_url(handler)}/__bank/3ds/{order_id}"}
            extra = {"actionForm": order["actionForm"]}
        STATE["orders"][order_id] = order
        return 200, {"code": "SUCCESS", "message": "", "data": order_view(order), "extra": extra}


def bank_3ds(handler, body, order_id):
    """The bank's 3DS page (stand-in): the merchant's bank answers, and the order moves on."""
    with LOCK:
        order = STATE["orders"].get(order_id)
        if order is None or order["status"] != "PENDING":
            return fail(404, "NOT_FOUND", "No such authentication")
        payment = STATE["payments"][order["paymentId"]]
        result = STATE["pay_merchants"][payment["merchantId"]]["threeDs"]
        order["status"] = "SUCCESS" if result == "APPROVED" else "FAILED"
    return 200, {"result": result}


def order_placement(handler, body, rest):
    """api/orders/{id}/placement: the order as it stands now."""
    order_id, _, tail = rest.partition("/")
    with LOCK:
        order = STATE["orders"].get(order_id)
        if tail != "placement" or order is None:
            return fail(200, "ORDER_NOT_FOUND", "This order does not exist.")
        return ok(order_view(order))


def stub_state(handler, body):
    with LOCK:
        return 200, STATE

def seed_message(handler, body):
    """POST __stub/messages {"id", "title"?, "content"?, "read"?}: a message on top of the inbox."""
    if not isinstance(body, dict) or not body.get("id"):
        return fail(400, "BAD_REQUEST", "id is required")
    with LOCK:
        STATE["messages"].insert(0, dict(body, read=bool(body.get("read"))))
    return ok()


def unread_count():
    return sum(1 for m in STATE["messages"] if not m["read"])


def messages(handler, body):
    """GET api/messages?limit&scroll: the next page after the message whose id is scroll."""
    query = parse_qs(urlparse(handler.path).query)
    try:
        limit = int((query.get("limit") or [""])[0])
    except ValueError:
        return fail(200, "BAD_REQUEST", "limit is required")
    scroll = (query.get("scroll") or [None])[0]
    with LOCK:
        ids = [m["id"] for m in STATE["messages"]]
        start = ids.index(scroll) + 1 if scroll in ids else 0
        page = [dict(m) for m in STATE["messages"][start:start + limit]]
        return ok({"messages": page, "scroll": page[-1]["id"] if page else None, "unreadCount": unread_count()})


def message_status(handler, body, rest):
    """POST api/messages/{id}/{read|delete}: answers the unread count left."""
    message_id, _, action = rest.partition("/")
    with LOCK:
        message = next((m for m in STATE["messages"] if m["id"] == message_id), None)
        if message is None or action not in ("read", "delete"):
            return fail(200, "MESSAGE_NOT_FOUND", "No such message")
        if action == "read":
            message["read"] = True
        else:
            STATE["messages"].remove(message)
        return ok({"unreadCount": unread_count()})


def messages_read_all(handler, body):
    with LOCK:
        for m in STATE["messages"]:
            m["read"] = True
    return ok()


AUDIT_STATUSES = ("AUDITING", "APPROVED", "FAILED", "RETURNED", "REJECTED", "MANUAL_CHECKING")


def audit_status(handler, body):
    """api/credit-applications/audit-status (the auditing page polls it): the application's
    status; an application in AUDITING moves on to the seeded auditResult when it is polled."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    with LOCK:
        application = user.get("application")
        if application is None:
            return fail(200, "CREDIT_APPLICATION_NOT_FOUND", "No application was submitted")
        if application["status"] == "AUDITING" and user.get("auditResult"):
            application["status"] = user["auditResult"]
        return ok({"status": application["status"], "creditApplicationId": application["creditApplicationId"]})


# The vendors' licences (the liveness SDK, the IQA scanner) are not to be had: every licence request
# is refused, and no key is issued to anyone.
LICENCE_REFUSED = ("LICENSE_UNAVAILABLE", "Face and ID verification is not available right now.")


def kyc_liveness_licence(handler, body):
    """GET api/kyc-partners/liveness-detection/licence: refused."""
    if session_user(handler) is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    return fail(200, *LICENCE_REFUSED)


def upload_liveness(handler, body, order_type):
    """A finished detection {livenessId, seqOrderType, imageSequence}: kept by liveness id, with the
    signed-in user (none during a sign-in verification); a sequence without frames is refused."""
    body = body or {}
    frames = [f for f in body.get("imageSequence") or [] if isinstance(f, dict) and f.get("image")]
    if not body.get("livenessId") or not frames or body.get("seqOrderType") != order_type:
        return fail(200, "INVALID_PARAM", "The liveness result is incomplete")
    user = session_user(handler)
    with LOCK:
        STATE["liveness"][body["livenessId"]] = {"userId": user and user["userId"], "type": order_type,
                                                 "frames": len(frames), "used": False}
    return ok({"livenessId": body["livenessId"], "frames": len(frames)})


def kyc_liveness_upload(handler, body):
    if session_user(handler) is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    return upload_liveness(handler, body, "KYC")


def ivs_face_licence(handler, body):
    """POST api/security-verification/face-recognition/license {bizToken}: for a verification whose
    current step is the face, refused."""
    with LOCK:
        stage = STATE["ivs_stages"].get((body or {}).get("bizToken") or "")
        if stage is None or stage["index"] >= len(stage["steps"]):
            return fail(200, "TOKEN_EXPIRED", "The verification has expired. Please start again.")
        if stage["steps"][stage["index"]] != "IVS_FACE_RECOGNITION":
            return fail(200, "IMPROPER_OPERATION", "This verification step is not the one asked for.")
    return fail(200, *LICENCE_REFUSED)


def ivs_face_upload(handler, body):
    return upload_liveness(handler, body, "IVS")


def ivs_face_verify(handler, body):
    """POST api/security-verification/face-recognition/verification {livenessId, bizToken}: the face
    passes when the liveness id is an unused IVS upload and the stage's user has a face on file (a
    passed KYC liveness, or faceEnrolled seeded)."""
    body = body or {}
    with LOCK:
        record = STATE["liveness"].get(body.get("livenessId") or "")

    def matches(user):
        if record is None or record["type"] != "IVS" or record["used"]:
            return False
        record["used"] = True
        return user.get("faceEnrolled") or any(
            r["userId"] == user["userId"] and r["type"] == "KYC" for r in STATE["liveness"].values())
    return ivs_step(body.get("bizToken"), ("IVS_FACE_RECOGNITION",), matches,
                    "FACE_RECOGNITION_INCORRECT", "The face does not match this account.")
# ID photos (the OCR step): uploads are kept per user; the OCR analysis answers from what that
# user uploaded (it reads nothing from the image: a plain stand-in) with the identity seeded
# for the account (icNumber, fullName). An account seeded with ocrError {"code", "message"} has
# its analysis refused with that code.
def upload_image(handler, body, user=None):
    """api/images (and api/card/images): a multipart JPEG; answers its stored path and url."""
    user = user or session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    start = body.find(b"\r\n\r\n") if isinstance(body, bytes) else -1
    data = body[start + 4:] if start >= 0 else b""
    if not data.startswith(b"\xff\xd8"):
        return fail(200, "INVALID_IMAGE", "The photo is not a JPEG image")
    # an account seeded with uploadError {"code", "message"} has its photos refused, as the backend refuses an unreadable ID
    if user.get("uploadError"):
        return fail(200, user["uploadError"]["code"], user["uploadError"].get("message", ""))
    kind = (parse_qs(urlparse(handler.path).query).get("type") or [""])[0]
    with LOCK:
        uploads = user.setdefault("uploads", {})
        path = f"ic/{user['userId']}/{len(uploads) + 1}.jpg"
        uploads[path] = len(data)
        host = handler.headers.get("Host")
    answer = {"path": path, "url": f"http://{host}/__stub/images/{path}"}
    # a KTP photo (type=KTP) is read at once: the NIK and name of the account (see above)
    if kind == "KTP":
        answer["ocrResult"] = {"idNumber": user.get("icNumber"), "fullName": user.get("fullName")}
    return ok(answer)


def upload_card_image(handler, body):
    with LOCK:
        user = next((u for u in STATE["users"].values() if u["userId"] == handler.headers.get("x-atome-user-id")), None)
    return upload_image(handler, body, user) if user else fail(200, "UNAUTHORIZED", "Unknown user")


def iqa_licence(handler, body):
    """GET api/kyc-partners/iqa/licence: refused."""
    if session_user(handler) is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    return fail(200, *LICENCE_REFUSED)


def ocr_analysis(handler, body):
    """api/kyc-partners/ocr/analysis and api/cash/ocr/image: the photos named must be this user's
    uploads; the answer is the identity on the account."""
    user = session_user(handler)
    if user is None:
        return fail(200, "UNAUTHORIZED", "Please log in")
    body = body or {}
    with LOCK:
        uploads = user.get("uploads", {})
        photos = [p for p in (body.get("icFrontPhotoPath"), body.get("icBackPhotoPath")) if p]
        if not photos or any(p not in uploads for p in photos):
            return fail(200, "OCR_SCAN_FAILED", "The ID photo was not uploaded")
        error = user.get("ocrError")
        if error:
            return fail(200, error["code"], error.get("message", ""))
        result = {"idType": body.get("idType") or body.get("cashIdType"), "icNumber": user.get("icNumber"),
                  "fullName": user.get("fullName"), "icFrontPhotoPath": body.get("icFrontPhotoPath"),
                  "icBackPhotoPath": body.get("icBackPhotoPath")}
        user["ocrResult"] = result
    return ok(result)


ROUTES = {
    ("GET", "/api/global-config"): global_config,
    ("GET", "/api/credit-applications/enums/multi-types"): enum_types,
    ("POST", "/api/app-event"): app_event,
    ("POST", "/api/events"): events,
    ("POST", "/offline/diversion"): offline_diversion,
    ("POST", "/__stub/offline/publish"): offline_publish,
    ("GET", "/__stub/state"): stub_state,
    ("POST", "/api/login/default-type"): login_type,
    ("POST", "/api/otp/send"): send_otp,
    ("POST", "/api/login/v2"): login,
    ("GET", "/api/user/info"): user_info,
    ("GET", "/api/credit-applications/flow/v3"): credit_application_flow,
    ("POST", "/api/kyc/submit"): submit_credit_application,
    ("GET", "/api/kyc-partners/liveness-detection/licence"): kyc_liveness_licence,
    ("POST", "/api/kyc-partners/liveness-detection/result/upload"): kyc_liveness_upload,
    ("POST", "/api/security-verification/face-recognition/license"): ivs_face_licence,
    ("POST", "/api/security-verification/face-recognition/upload"): ivs_face_upload,
    ("POST", "/api/security-verification/face-recognition/verification"): ivs_face_verify,
    ("POST", "/api/credit-applications/submit"): submit_credit_application,
    ("GET", "/api/content-operation/promos"): campaigns,
    ("POST", "/__stub/campaigns"): seed_campaigns,
    ("POST", "/__stub/events"): seed_events,
    ("GET", "/api/orders"): orders,
    ("GET", "/api/finance/contract/display"): contract_display,
    ("POST", "/api/data-collection/device-info"): device_info,
    ("POST", "/__stub/users"): seed_user,
    ("POST", "/__stub/oauth-clients"): seed_oauth_client,
    ("GET", "/api/oauth/authorize"): oauth_authorize,
    ("POST", "/api/oauth/token"): oauth_token,
    ("POST", "/api/card/credit-applications/submit"): submit_credit_application,
    ("POST", "/api/cash/kyc/submit"): submit_credit_application,
    ("GET", "/api/card/credit-applications/flow"): lambda h, b: card_cash_flow(h, b, "CARD"),
    ("GET", "/api/cash/kyc/flow"): lambda h, b: card_cash_flow(h, b, "CASH"),
    ("GET", "/api/credit-applications/audit-status"): audit_status,
    ("POST", "/__stub/merchants"): seed_merchant,
    ("POST", "/__stub/pay-merchants"): seed_pay_merchant,
    ("POST", "/api/payment"): create_payment,
    ("POST", "/api/payment-intent"): payment_intent,
    ("POST", "/api/orders"): create_order,
    ("GET", "/api/content-operation/merchant-brands/online-merchant"): online_merchant,
    ("POST", "/api/content-operation/merchant-brands/favorite-page"): favorite_page,
    ("POST", "/api/af/user-click"): af_user_click,
    ("GET", "/api/content-operation/merchant-brands/keyword-search"): keyword_suggestions,
    ("GET", "/api/content-operation/merchant-brands/search/v3"): search_brands,
    ("GET", "/api/search/hot-words"): hot_words,
    ("GET", "/api/content-operation/histories"): visit_history,
    ("DELETE", "/api/content-operation/histories"): visit_history,
    ("GET", "/api/content-operation/merchant-brands/favorite"): favorite_brand,
    ("POST", "/api/content-operation/merchant-brands/favorite"): favorite_brand,
    ("GET", "/api/products"): products,
    ("POST", "/__stub/messages"): seed_message,
    ("GET", "/api/messages"): messages,
    ("POST", "/api/messages/readAll"): messages_read_all,
    ("POST", "/api/security-verification/ic-number/verification"): verify_ic,
    ("POST", "/api/security-verification/dob/verification"): verify_dob,
    ("POST", "/api/security-verification/ic-number-dob/verification"): verify_ic_dob,
    ("POST", "/api/security-verification/secure-passcode/verification"): verify_secure_passcode,
    ("POST", "/api/security-verification/payment-password/verification/v2"): verify_payment_password,
    ("POST", "/api/security-verification/otp"): send_security_otp,
    ("POST", "/api/security-verification/otp/verification"): verify_security_otp,
    ("POST", "/api/payment/public/check"): check_qr_payment,
    ("POST", "/api/open-loop-payout/qr-code/consult-payout"): consult_payout,
    ("POST", "/api/secure-passcode"): create_secure_passcode,
    ("POST", "/api/public/secure-passcode/forget/step1/v2"): forget_passcode_step1,
    ("POST", "/api/public/secure-passcode/forget/v2"): forget_passcode,
    ("GET", "/api/logout"): logout,
    ("POST", "/api/user/delete-account"): delete_account,
    ("POST", "/api/secure-passcode/change/step1"): change_passcode_step1,
    ("POST", "/api/secure-passcode/change/step2"): change_passcode_step2,
    ("POST", "/api/device-biometrics/enable/step1"): enable_biometrics_step1,
    ("POST", "/api/device-biometrics/enable/step2"): enable_biometrics_step2,
    ("POST", "/api/device-biometrics/disable"): disable_biometrics,
    ("POST", "/api/notification/preference"): update_preference,
    ("POST", "/api/payment-methods/delete"): delete_payment_method,
    ("POST", "/api/payment-methods/delete/result"): delete_result,
    ("GET", "/api/payment-methods"): payment_methods,
    ("GET", "/api/broadcasts"): broadcasts,
    ("POST", "/api/payment-methods/binding/init"): binding_init,
    ("POST", "/api/payment-methods/binding/result"): binding_result,
    ("GET", "/api/myinfo/authorize"): myinfo_authorize,
    ("GET", "/api/myinfo/data"): myinfo_data,
    ("POST", "/api/images"): upload_image,
    ("POST", "/api/card/images"): upload_card_image,
    ("GET", "/api/kyc-partners/iqa/licence"): iqa_licence,
    ("POST", "/api/kyc-partners/ocr/analysis"): ocr_analysis,
    ("POST", "/api/cash/ocr/image"): ocr_analysis,
}

# Routes that take the rest of the path after their prefix as an argument.
PREFIX_ROUTES = {
    ("GET", "/offline/packages/"): offline_package,
    ("GET", "/offline/cdn/"): offline_cdn,
    ("GET", "/offline/patches/"): offline_patch,
    ("POST", "/api/messages/"): message_status,
    ("GET", "/api/merchants/"): merchant_info,
    ("GET", "/api/orders/"): order_placement,
    ("GET", "/__bank/3ds/"): bank_3ds,
    ("GET", "/__bank/bindings/"): bank_binding_page,
    ("GET", "/__myinfo/consent/"): myinfo_consent,
    ("GET", "/__oauth/consent/"): oauth_consent,
    ("GET", "/static/"): static_image,
}


class Raw:
    """A non-JSON answer: bytes sent as they are, with their content type."""

    def __init__(self, data, content_type):
        self.data = data
        self.content_type = content_type


def find_route(method, path):
    route = ROUTES.get((method, path))
    if route is not None:
        return route
    for (m, prefix), prefix_route in PREFIX_ROUTES.items():
        if m == method and path.startswith(prefix):
            rest = path[len(prefix):]
            return lambda handler, body: prefix_route(handler, body, rest)
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self, method):
        path = urlparse(self.path).path
        route = find_route(method, path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        headers = []
        if route is None:
            status, payload = fail(404, "NOT_FOUND", f"{method} {path} is not served here")
        elif "json" not in (self.headers.get("Content-Type") or "json"):
            status, payload, *headers = route(self, raw)
        else:
            try:
                body = json.loads(raw) if raw else None
            except ValueError:
                body = None
            status, payload, *headers = route(self, body)
        if isinstance(payload, Raw):
            out, content_type = payload.data, payload.content_type
        else:
            out, content_type = json.dumps(payload).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(out)))
        for name, value in (headers[0] if headers else {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self._serve("GET")

    def do_POST(self):
        self._serve("POST")

    def do_DELETE(self):
        self._serve("DELETE")

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
